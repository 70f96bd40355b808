/*
 * Serves toll history and payment history rows from one SQLite database through content URIs, each
 * with a collection form and a numeric item form. A static UriMatcher maps each URI to one of four
 * codes, and every operation switches on that code to pick the table and, for item URIs, add an
 * _id condition. delete and update post change notifications on the URI they were given and insert
 * on the new row's URI, while query cursors watch their own URI, so observers such as the one in
 * StartActivity react to writes. The database helper is created in onCreate.
 */
package com.pritalio.fasttoll;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class TollHistoryContentProvider extends ContentProvider {

	/**
	 * The authority in both URIs must match the one registered with uriMatcher below.
	 */
	public static final Uri tollHistoryUri = Uri
			.parse("content://com.pritalio.fasttoll.tollhistoryprovider/tollhistoryitems");
	public static final Uri paymentHistoryUri = Uri
			.parse("content://com.pritalio.fasttoll.tollhistoryprovider/paymenthistoryitems");

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables key rows by an autoincrement _id, which the item URIs and the _id
			// conditions rely on.
			db.execSQL("create table tollHistoryTable (_id integer primary key autoincrement, toll integer, "
					+ "creation_date integer, payment_id integer, price_paid text);");

			db.execSQL("create table paymentHistoryTable (_id integer primary key autoincrement, auth_code text, "
					+ "creation_date integer, licence_plate text, vehicle_type text,"
					+ "total_payment text, credit_card_used text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (AppConstants.debug)
				Log.w("DBAdapter", "Upgrading from version " + oldVersion + " to " + newVersion
						+ ", which will destroy all old data");

			// Any version change drops both tables and recreates them empty, so stored tolls and
			// payments are lost.
			db.execSQL("DROP TABLE IF EXISTS tollHistoryTable");
			db.execSQL("DROP TABLE IF EXISTS paymentHistoryTable");
			onCreate(db);
		}

	}

	private DatabaseHelper dbHelper;

	@Override
	public int delete(Uri uri, String s, String args[]) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowsDeleted = 0;
		String tableName = "";

		switch (uriMatcher.match(uri)) {
		case TOLL_HISTORY_ITEM_ID:
			tableName = "tollHistoryTable";
			String idTollHistory = uri.getPathSegments().get(1);
			// For tollhistoryitems/7 with s set to payment_id=3 this yields _id=7 AND
			// (payment_id=3); an empty s gives just _id=7.
			s = "_id=" + idTollHistory + (!TextUtils.isEmpty(s) ? " AND (" + s + ')' : "");
			break;
		case PAYMENT_HISTORY_ITEM:
			tableName = "paymentHistoryTable";
			break;
		case PAYMENT_HISTORY_ITEM_ID:
			tableName = "paymentHistoryTable";
			String idPaymentHistory = uri.getPathSegments().get(1);
			s = "_id=" + idPaymentHistory + (!TextUtils.isEmpty(s) ? " AND (" + s + ')' : "");
			break;
		case TOLL_HISTORY_ITEM:
			tableName = "tollHistoryTable";
			break;
		default:
			break;
		}

		// A null selection becomes "1", which makes SQLite delete every row of the table and still
		// return how many were removed.
		rowsDeleted = db.delete(tableName, s == null ? "1" : s, args);
		// Notifies on the URI as given; observers of the collection registered for descendants
		// also see item-level changes.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		// dir types describe the collection URIs, item types a single row.
		switch (uriMatcher.match(uri)) {
		case TOLL_HISTORY_ITEM:
			return "vnd.android.cursor.dir/vnd.pritalio.tollhistoryitems";
		case TOLL_HISTORY_ITEM_ID:
			return "vnd.android.cursor.item/vnd.pritalio.tollhistoryitems";
		case PAYMENT_HISTORY_ITEM:
			return "vnd.android.cursor.dir/vnd.pritalio.paymenthistoryitems";
		case PAYMENT_HISTORY_ITEM_ID:
			return "vnd.android.cursor.item/vnd.pritalio.paymenthistoryitems";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues arg1) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		 String table="";
		 Uri pathUri = null;
		 // The id in an item URI is ignored; both forms insert a new row into the table.
		 switch (uriMatcher.match(uri)) {
		 case TOLL_HISTORY_ITEM:
		 case TOLL_HISTORY_ITEM_ID:
			 table = "tollHistoryTable";
			 pathUri = tollHistoryUri;
			 break;
		 case PAYMENT_HISTORY_ITEM:
		 case PAYMENT_HISTORY_ITEM_ID:
			 table = "paymentHistoryTable";
			 pathUri = paymentHistoryUri;
			 break;
		 }
		
		 // SQLiteDatabase.insert returns -1 on failure, which is reported to the caller as null.
		 long id = db.insert(table, null, arg1);
		 if (id > -1) {
		 Uri insertedId = ContentUris.withAppendedId(pathUri, id);
		 getContext().getContentResolver().notifyChange(insertedId, null);
		 return insertedId;
		 } else {
		 return null;
		 }
	}

	@Override
	public boolean onCreate() {
		// Version 6; raising it runs onUpgrade, which wipes both tables. The database file is
		// opened on the first getWritableDatabase call, not here.
		dbHelper =  new DatabaseHelper(getContext(), "tollHistoryDatabase.db", null,
				6);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projections, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		String table = null;
		switch (uriMatcher.match(uri)) {
		case TOLL_HISTORY_ITEM:
			table = "tollHistoryTable";
			break;
		case TOLL_HISTORY_ITEM_ID:
			// The builder ANDs this condition with the caller's selection.
			sqLiteQueryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
			table = "tollHistoryTable";
			break;
		case PAYMENT_HISTORY_ITEM:
			table = "paymentHistoryTable";
			break;
		case PAYMENT_HISTORY_ITEM_ID:
			sqLiteQueryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
			table = "paymentHistoryTable";
			break;
		default:
			break;
		}

		sqLiteQueryBuilder.setTables(table);
		Cursor cursor = sqLiteQueryBuilder.query(db, projections, selection, selectionArgs, null, null,
				sortOrder);

		// Lets the cursor's users hear of any notifyChange posted for this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowsUpdated = 0;
		String table = "";
		
		switch (uriMatcher.match(uri)) {
		case TOLL_HISTORY_ITEM:
			table = "tollHistoryTable";
			break;
		case TOLL_HISTORY_ITEM_ID:
			table = "tollHistoryTable";
			String tollHistoryItemId = uri.getPathSegments().get(1);
			// Same _id prefixing as in delete; for collection URIs a null selection updates every
			// row of the table.
			selection = "_id=" + tollHistoryItemId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			break;
		case PAYMENT_HISTORY_ITEM:
			table = "paymentHistoryTable";
			break;
		case PAYMENT_HISTORY_ITEM_ID:
			table = "paymentHistoryTable";
			String paymentHistoryItemId = uri.getPathSegments().get(1);
			selection = "_id=" + paymentHistoryItemId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			break;
		}

		rowsUpdated = db.update(table, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	/**
	 * Match codes returned by uriMatcher and switched on in every operation.
	 */
	private static final int TOLL_HISTORY_ITEM = 1;
	private static final int TOLL_HISTORY_ITEM_ID = 2;

	private static final int PAYMENT_HISTORY_ITEM = 3;
	private static final int PAYMENT_HISTORY_ITEM_ID = 4;

	private static final UriMatcher uriMatcher;
	static {
		// NO_MATCH is returned for any other URI; '#' matches digits only, so path segment 1 of an
		// item URI is always a number.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.pritalio.fasttoll.tollhistoryprovider", "tollhistoryitems", TOLL_HISTORY_ITEM);
		uriMatcher.addURI("com.pritalio.fasttoll.tollhistoryprovider", "tollhistoryitems/#", TOLL_HISTORY_ITEM_ID);
		uriMatcher.addURI("com.pritalio.fasttoll.tollhistoryprovider", "paymenthistoryitems", PAYMENT_HISTORY_ITEM);
		uriMatcher.addURI("com.pritalio.fasttoll.tollhistoryprovider", "paymenthistoryitems/#",
				PAYMENT_HISTORY_ITEM_ID);
	}
}
