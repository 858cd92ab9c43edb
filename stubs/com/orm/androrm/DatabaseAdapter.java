package com.orm.androrm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.orm.androrm.field.CharField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the ORM's database adapter: opens the SQLite database of the
 * current application and creates one table per model.
 */
public class DatabaseAdapter {
	private static String databaseName = "androrm.db";
	private static DatabaseAdapter instance;

	private final Context app;
	private final String name;
	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private DatabaseAdapter(Context app, String name) {
		this.app = app;
		this.name = name;
		this.db = app.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
	}

	public static synchronized void setDatabaseName(String name) {
		databaseName = name;
	}

	/** Returns the adapter of the context's application, reopening on a new application. */
	public static synchronized DatabaseAdapter getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		if (instance == null || instance.app != app || !instance.name.equals(databaseName)
				|| !instance.db.isOpen()) {
			if (instance != null && instance.db.isOpen()) {
				instance.db.close();
			}
			instance = new DatabaseAdapter(app, databaseName);
		}
		return instance;
	}

	/** Creates the table of each model if missing. */
	public void setModels(List<Class<? extends Model>> models) {
		for (Class<? extends Model> model : models) {
			open(model);
		}
	}

	/** Returns the database, creating the model's table first if needed. */
	synchronized SQLiteDatabase open(Class<?> model) {
		if (tables.add(model)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			sql.append(quote(model.getSimpleName())).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : charFields(model)) {
				sql.append(", ").append(quote(f.getName())).append(" TEXT");
			}
			db.execSQL(sql.append(')').toString());
		}
		return db;
	}

	/** The public, non-static CharField fields of a model class. */
	static List<Field> charFields(Class<?> model) {
		List<Field> result = new ArrayList<Field>();
		for (Field f : model.getFields()) {
			// Only CharField columns are created in this stub; androrm also maps other field
			// types, such as integer fields and foreign keys.
			if (f.getType() == CharField.class && !Modifier.isStatic(f.getModifiers())) {
				result.add(f);
			}
		}
		return result;
	}

	/** Quotes a class or field name (Java identifiers only) for use in SQL. */
	static String quote(String identifier) {
		return '"' + identifier + '"';
	}
}
