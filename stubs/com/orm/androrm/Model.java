package com.orm.androrm;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.orm.androrm.field.CharField;

import java.lang.reflect.Field;

/**
 * Stand-in for the ORM's model base class: one row of the table named after
 * the subclass, one TEXT column per public CharField, plus a hidden row id.
 */
public abstract class Model {
	/** Row id; 0 until the model was saved or loaded. */
	long id;

	/** Inserts a new row, or updates this model's own row. */
	public boolean save(Context context) {
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
		SQLiteDatabase db = adapter.open(getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field f : DatabaseAdapter.charFields(getClass())) {
				Object field = f.get(this);
				values.put(DatabaseAdapter.quote(f.getName()), field == null ? null : field.toString());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		String table = DatabaseAdapter.quote(getClass().getSimpleName());
		if (id == 0) {
			long row = db.insert(table, null, values);
			if (row == -1) {
				return false;
			}
			id = row;
			return true;
		}
		return db.update(table, values, "id = ?", new String[] { String.valueOf(id) }) == 1;
	}

	protected static <T extends Model> QuerySet<T> objects(Context context, Class<T> clazz) {
		return new QuerySet<T>(context, clazz);
	}
}
