/*
 * Stores a string value under a string key in the database, along with an update time, and the
 * objects helper queries these records.
 */
package com.syvovan.iWeather.bean;

import android.content.Context;

import com.orm.androrm.Model;
import com.orm.androrm.QuerySet;
import com.orm.androrm.field.CharField;

public class DBMapBean extends Model {
	  public CharField key = new CharField();// key
	  public CharField value = new CharField();// value
	  public CharField timeStamp = new CharField();// update time
	  public static final QuerySet objects(Context context) {
		  return objects(context, DBMapBean.class);
	  }
}
