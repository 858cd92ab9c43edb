package com.orm.androrm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.orm.androrm.field.CharField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ORM's query set: the rows of one model's table, narrowed
 * by filters and read with {@link #toList()}.
 */
public class QuerySet<T extends Model> {
	private final Context context;
	private final Class<T> clazz;
	private final List<String[]> conditions = new ArrayList<String[]>();

	QuerySet(Context context, Class<T> clazz) {
		this.context = context;
		this.clazz = clazz;
	}

	public QuerySet<T> all() {
		return this;
	}

	public QuerySet<T> filter(Filter filter) {
		conditions.addAll(filter.conditions);
		return this;
	}

	/** Runs the SELECT (values bound as parameters) and builds the models. */
	public List<T> toList() {
		List<Field> fields = DatabaseAdapter.charFields(clazz);
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		for (String[] c : conditions) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append(DatabaseAdapter.quote(c[0]));
			if (c[1] == null) {
				where.append(" IS NULL");
			} else {
				where.append(" = ?");
				args.add(c[1]);
			}
		}
		SQLiteDatabase db = DatabaseAdapter.getInstance(context).open(clazz);
		Cursor cursor = db.query(DatabaseAdapter.quote(clazz.getSimpleName()), null,
				where.length() == 0 ? null : where.toString(),
				args.toArray(new String[args.size()]), null, null, "id");
		List<T> result = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				T model = clazz.getDeclaredConstructor().newInstance();
				model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
				for (Field f : fields) {
					((CharField) f.get(model)).set(cursor.getString(cursor.getColumnIndexOrThrow(f.getName())));
				}
				result.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return result;
	}
}
