/*
 * Stores file metadata in a local SQLite database: one row per item in tableItem and its extra
 * key/value pairs as rows of tableMetadata, linked by the item's row key. Public static methods
 * that reach the database create a fresh MetadataDB2, which opens a writable database through
 * MetadataOpenHelper2, run one operation and close the helper again, so no connection outlives a
 * call. Each item row carries a status string: "N" on insert, "U" once an older row is updated,
 * "D" when soft-deleted and the text 'NULL' after clean or cleanUpdatedStatusForItem. Reads
 * rebuild Metadata objects from the item row plus its key/value rows, and inserts and list updates
 * also hand the data to ContentProvider.
 */
package com.zalvovo.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.utils.DateUtils;
import com.zalvovo.app.utils.FileExtensionFilter;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Static entry point; callers never see MetadataDB2, only Metadata objects, lists of them or File
 * objects.
 */
public class StaticMetadataDB
{
    /**
     * Writes one item and its key/value pairs, then passes it to ContentProvider; a null context
     * or null metadata makes the call do nothing.
     */
    public static void insert(Context context, Metadata metadata)
    {
        if (validateContext(context))
        {
            if (validateMetadata(metadata))
            {
                MetadataDB2 db = new MetadataDB2(context);
                db.insert(metadata);
                db.close();
                // Runs after close, so ContentProvider receives the metadata only once the rows
                // have been written.
                ContentProvider.parseMetadata(metadata);
            }
        }
    }
    
    /**
     * Inserts every item of the list over one shared connection, then passes the whole list to
     * ContentProvider in one call; a null or empty list leaves the database untouched.
     */
    public static void insert(Context context, ArrayList<Metadata> metadataArray)
    {
        if (validateContext(context))
        {
            if (validateArrayList(metadataArray))
            {
                MetadataDB2 db = new MetadataDB2(context);
                for (Metadata metadata : metadataArray)
                {
                    db.insert(metadata);
                }
                db.close();
                // MainFragmentActivity.getInstance() is passed to the batch parse; the single-item
                // insert uses the one-argument overload instead.
                ContentProvider.parseMetadata(metadataArray, MainFragmentActivity.getInstance(), null);
            }
        }
    }
    
    /**
     * Updates one stored item, or inserts it when no row matches; unlike the list variant it does
     * not notify ContentProvider.
     */
    public static void update(Context context, Metadata metadata)
    {
        if (validateContext(context))
        {
            if (validateMetadata(metadata))
            {
                MetadataDB2 db = new MetadataDB2(context);
                db.update(metadata);
                db.close();
            }
        }
    }
    
    /**
     * Updates each item and calls ContentProvider.update for it right after its database update,
     * still on one connection for the whole list.
     */
    public static void update(Context context, ArrayList<Metadata> metadataArray)
    {
        if (validateContext(context))
        {
            if (validateArrayList(metadataArray))
            {
                MetadataDB2 db = new MetadataDB2(context);
                for (Metadata metadata : metadataArray)
                {
                    db.update(metadata);
                    ContentProvider.update(metadata);
                }
                db.close();
            }
        }
    }
    
    /**
     * Chooses the lookup column from itemType; any item type other than NODE_ID or FILE_PATH
     * returns null without opening the database.
     */
    public static Metadata select(Context context, String key, Metadata.Item itemType)
    {
        Metadata output = null;
        
        switch (itemType)
        {
            case NODE_ID:
            {
                output = selectByNodeId(context, key);
                break;
            }
            case FILE_PATH:
            {
                output = selectByFilePath(context, key);
                break;
            }
            default:
                break;
        }
        
        return output;
    }
    
    /**
     * Looks the item up by its FILE_PATH value only; the node id in the argument is ignored.
     */
    public static Metadata select(Context context, Metadata metadata)
    {
        return select(context, metadata.getMetadataValue(Metadata.Item.FILE_PATH), Metadata.Item.FILE_PATH);
    }
    
    /**
     * Returns the first non-deleted row whose id column equals nodeId, or null when nothing
     * matches or context is null.
     */
    public static Metadata selectByNodeId(Context context, String nodeId)
    {
        Metadata output = null;
        if (validateContext(context))
        {
            MetadataDB2 db = new MetadataDB2(context);
            Map<String, String> keyValue = new HashMap<String, String>();
            keyValue.put("id", nodeId);
            // Passing false adds the "status <> 'D'" filter in selectByKeyFromItem, so
            // soft-deleted rows are not returned.
            ArrayList<Metadata> metadataArray = db.selectByKey(keyValue, false);
            db.close();
            if ((metadataArray != null) && (!metadataArray.isEmpty()))
            {
                output = metadataArray.get(0);
            }
        }
        return output;
    }
    
    /**
     * Same as selectByNodeId but matches the path column against filePath.
     */
    public static Metadata selectByFilePath(Context context, String filePath)
    {
        Metadata output = null;
        if (validateContext(context))
        {
            MetadataDB2 db = new MetadataDB2(context);
            Map<String, String> keyValue = new HashMap<String, String>();
            keyValue.put("path", filePath);
            ArrayList<Metadata> metadataArray = db.selectByKey(keyValue, false);
            db.close();
            if ((metadataArray != null) && (!metadataArray.isEmpty()))
            {
                output = metadataArray.get(0);
            }
        }
        return output;
    }
    
    /**
     * With both values present the row must match id and path together; with one present the
     * single-column lookup is used; with both null or empty the result is null.
     */
    public static Metadata select(Context context, String nodeId, String filePath)
    {
        Metadata output = null;
        if (validateContext(context))
        {
            if (!TextUtils.isEmpty(nodeId) && !TextUtils.isEmpty(filePath))
            {
                MetadataDB2 db = new MetadataDB2(context);
                Map<String, String> keyValue = new HashMap<String, String>();
                keyValue.put("id", nodeId);
                keyValue.put("path", filePath);
                ArrayList<Metadata> metadataArray = db.selectByKey(keyValue, false);
                db.close();
                if ((metadataArray != null) && (!metadataArray.isEmpty()))
                {
                    output = metadataArray.get(0);
                }
            }
            else if (!TextUtils.isEmpty(nodeId))
            {
                output = selectByNodeId(context, nodeId);
            }
            else if (!TextUtils.isEmpty(filePath))
            {
                output = selectByFilePath(context, filePath);
            }
        }
        return output;
    }
    
    /**
     * keys[i] is paired with values[i]; a key given twice keeps its last value, and values needs
     * at least as many entries as keys. status true keeps soft-deleted rows in the result.
     */
    public static ArrayList<Metadata> select(Context context, String[] keys, String[] values, boolean status)
    {
        ArrayList<Metadata> metadataArray = null;
        if (validateContext(context))
        {
            MetadataDB2 db = new MetadataDB2(context);
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < keys.length; i++)
            {
                map.put(keys[i], values[i]);
            }
            metadataArray = db.selectByKey(map, status);
            db.close();
        }
        return metadataArray;
    }
    
    /**
     * Map keys are used as tableItem column names in the WHERE clause, each compared with equality
     * and joined by AND.
     */
    public static ArrayList<Metadata> select(Context context, Map<String, String> keyValuePairs, boolean status)
    {
        ArrayList<Metadata> metadataArray = null;
        if (validateContext(context))
        {
            MetadataDB2 db = new MetadataDB2(context);
            metadataArray = db.selectByKey(keyValuePairs, status);
            db.close();
        }
        return metadataArray;
    }
    
    private static boolean validateContext(Context context)
    {
        return context != null;
    }
    
    private static boolean validateMetadata(Metadata metadata)
    {
        return metadata != null;
    }
    
    /**
     * Null and empty lists are both treated as invalid, so batch methods skip opening the database
     * for them.
     */
    private static boolean validateArrayList(ArrayList<Metadata> metadataArray)
    {
        return ((metadataArray != null) && (!metadataArray.isEmpty()));
    }
    
    /**
     * Matches item names that end with filename, because the LIKE pattern only has a leading
     * wildcard; see MetadataDB2.selectItemsContainingFilename.
     */
    public static ArrayList<Metadata> selectItemsContainingFilename(Context context, String filename,
            boolean selectDeleted)
    {
        MetadataDB2 db = new MetadataDB2(context);
        ArrayList<Metadata> metadataArray = db.selectItemsContainingFilename(filename, selectDeleted);
        db.close();
        return metadataArray;
    }
    
    /**
     * Returns every distinct stored path below folderPath at any depth, not only direct children.
     */
    public static ArrayList<File> selectSubDirectoriesFrom(Context context, String folderPath)
    {
        MetadataDB2 db = new MetadataDB2(context);
        ArrayList<File> directories = db.selectSubDirectoriesFrom(folderPath);
        db.close();
        return directories;
    }
    
    /**
     * Returns all items regardless of status, each with its key/value pairs loaded.
     */
    public static ArrayList<Metadata> selectAll(Context context)
    {
        MetadataDB2 db = new MetadataDB2(context);
        ArrayList<Metadata> metadata = db.selectAll();
        db.close();
        return metadata;
    }
    
    /**
     * Removes the item row from tableItem immediately; its tableMetadata rows are not touched by
     * this call.
     */
    public static void deleteForGood(Context context, Metadata metadata)
    {
        MetadataDB2 db = new MetadataDB2(context);
        db.deleteForGood(metadata);
        db.close();
    }
    
    /**
     * Soft delete: the row stays but its status becomes "D", so default selects hide it until
     * clean removes it.
     */
    public static void delete(Context context, Metadata metadata)
    {
        MetadataDB2 db = new MetadataDB2(context);
        db.delete(metadata);
        db.close();
    }
    
    /**
     * Soft-deletes every item of the list over one connection.
     */
    public static void delete(Context context, ArrayList<Metadata> metadataArray)
    {
        MetadataDB2 db = new MetadataDB2(context);
        for (Metadata metadata : metadataArray)
        {
            db.delete(metadata);
        }
        db.close();
    }
    
    /**
     * Physically removes soft-deleted items with their key/value rows and resets the status of all
     * remaining items.
     */
    public static void clean(Context context)
    {
        MetadataDB2 db = new MetadataDB2(context);
        db.clean();
        db.close();
    }
    
    /**
     * Sets the status of the one matching item to 'NULL', the same value clean gives to all items.
     */
    public static void cleanUpdatedStatusForItem(Context context, Metadata metadata)
    {
        MetadataDB2 db = new MetadataDB2(context);
        db.cleanUpdatedStatusForItem(metadata);
        db.close();
    }
    
    /**
     * Empties both tables in one transaction.
     */
    public static void reset(Context context)
    {
        MetadataDB2 db = new MetadataDB2(context);
        db.reset();
        db.close();
    }
    
    /**
     * Owns one open database for the lifetime of one facade call; every operation wraps its work
     * in a transaction, logs any exception through CustomLog and returns whatever it had built so
     * far.
     */
    private static class MetadataDB2
    {
        private MetadataOpenHelper2 helper;
        
        private SQLiteDatabase db;
        
        /**
         * Shared by all query methods; each one closes it in its finally block, and methods that
         * nest a query, such as update via selectMetadataById, reassign it in turn.
         */
        private Cursor cursor;
        
        /**
         * Result list reused by selectByKey, selectItemsContainingFilename and selectAll; the list
         * returned is this field itself.
         */
        private ArrayList<Metadata> metadataArray;
        
        /**
         * Maps each Metadata read by selectByKeyFromItem to its primeryKey so selectByKey can load
         * the matching tableMetadata rows.
         */
        private Map<Metadata, Long> metadataMap;
        
        /**
         * Reused builder for dynamic SQL; methods reset its length so leftover text from an
         * earlier query does not prefix the next one.
         */
        private StringBuilder sqlBuilder = new StringBuilder();
        
        private static final String TAG = Metadata.class.getSimpleName();
        
        /**
         * The mutex belongs to each instance, so it only orders calls on that same object.
         */
        private final Object mutex = new Object();
        
        /**
         * If opening the database throws, the error is only logged and helper, db and the
         * collections stay null.
         */
        private MetadataDB2(final Context context)
        {
            synchronized (mutex)
            {
                try
                {
                	helper = new MetadataOpenHelper2(context);
                    db = helper.getWritableDatabase();
                    metadataArray = new ArrayList<Metadata>();
                    metadataMap = new Hashtable<Metadata, Long>();
                }
                catch (NullPointerException e)
                {
                	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                }
                catch (Exception e)
                {
                	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                }
            }
        }
        
        /**
         * Closes only through the helper; db is not closed separately here, and a failed
         * constructor leaves nothing to close.
         */
        private void close()
        {
            if (helper != null)
            {
                helper.close();
            }
        }
        
        /**
         * The row key returned by insertIntoItem becomes the id of every tableMetadata row, so the
         * item row must be written first.
         */
        private void insert(Metadata metadata)
        {
            long metaId = insertIntoItem(metadata);
            if (hasSubMetadata(metadata))
            {
                insertIntoMetadata(metadata, metaId);
            }
        }
        
        /**
         * Returns the row ID reported by executeInsert, or -1 when the insert throws and the
         * transaction is rolled back.
         */
        private long insertIntoItem(Metadata metadata)
        {
            long metaId = -1;
            int index = 1;
            db.beginTransaction();
            try
            {
                // Columns are bound by position through index, so the bind order below must follow
                // this column list exactly.
                SQLiteStatement sql = db.compileStatement("INSERT INTO tableItem (id, folder, path, name, modified, created, status) VALUES (?, ?, ?, ?, ?, ?, ?)");
                sql.bindString(index++, metadata.nodeId);
                sql.bindString(index++, metadata.getFolderPath());
                sql.bindString(index++, metadata.getMetadataValue(Metadata.Item.FILE_PATH));
                sql.bindString(index++, metadata.filename);
                // Dates are stored as milliseconds since the epoch and read back with new
                // Date(long).
                sql.bindLong(index++, metadata.modified.getTime());
                sql.bindLong(index++, metadata.created.getTime());
                // Every new row starts in status "N"; updateItem keeps "N" unchanged.
                sql.bindString(index++, "N");
                metaId = sql.executeInsert();
                sql.close();
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                db.endTransaction();
            }
            return metaId;
        }
        
        /**
         * All key/value rows of one item are written in a single transaction, so a failing row
         * rolls back the whole set.
         */
        private void insertIntoMetadata(Metadata metadata, long metaId)
        {
            db.beginTransaction();
            try
            {
                SQLiteStatement sql;
                for (String key : metadata.metadataMap.keySet())
                {
                    sql = db.compileStatement("INSERT INTO tableMetadata (id, key, value) VALUES(?, ?, ?)");
                    sql.bindLong(1, metaId);
                    sql.bindString(2, key);
                    sql.bindString(3, metadata.metadataMap.get(key));
                    sql.executeInsert();
                    sql.close();
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                db.endTransaction();
            }
        }
        
        /**
         * Stamps MODIFIED in the key/value map, updates the item row, updates the stored values of
         * existing keys and finally inserts keys that have no stored row yet.
         */
        private void update(Metadata metadata)
        {
            metadata.setMetadataValue(Metadata.Item.MODIFIED, DateUtils.format(new Date()));
            Long metaId = updateItem(metadata);
            // A null metaId means updateItem found no row or failed; an empty key/value map also
            // takes this branch, so insert is called in either case.
            if (metaId == null || !hasSubMetadata(metadata))
            {
                insert(metadata);
                return;
            }
            // An UPDATE on tableMetadata changes only keys already stored for this id, so the
            // following block reads the stored keys and inserts the ones still missing.
            updateMetadata(metadata, metaId);
            
            try
            {
                db.beginTransaction();
                
                // selectMetadataById opens its own transaction, which Android nests inside the one
                // begun above.
                Map<String, String> metaList = selectMetadataById(metaId);
                for (String key : metadata.metadataMap.keySet())
                {
                    if (!metaList.containsKey(key))
                    {
                        addIntoMetadata(metaId, key, metadata.metadataMap.get(key));
                    }
                }
                
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                db.endTransaction();
            }
        }
        
        /**
         * Writes one key/value row without its own transaction; update calls it inside an open
         * transaction.
         */
        private void addIntoMetadata(long metaId, String key, String value)
        {
            SQLiteStatement sql = db.compileStatement("INSERT INTO tableMetadata (id, key, value) VALUES(?, ?, ?)");
            sql.bindLong(1, metaId);
            sql.bindString(2, key);
            sql.bindString(3, value);
            sql.executeInsert();
            sql.close();
        }
        
        /**
         * Finds the stored row by node id, or by path and name when the node id is empty, and
         * rewrites its path, name, modification time, status and folder. Returns the row key, or
         * null when no row matched or an exception occurred.
         */
        private Long updateItem(Metadata metadata)
        {
            Long metaId = null;
            db.beginTransaction();
            try
            {
                // A missing node id is derived from the filename via getFilenameWithoutExtension
                // before the lookup.
                if ((metadata.nodeId == null) && (metadata.filename != null))
                {
                    metadata.nodeId = FileExtensionFilter.getFilenameWithoutExtension(metadata.filename);
                }
                // Only an empty node id switches to the path-and-name lookup; a non-empty id is
                // matched on the id column alone.
                if ("".equals(metadata.nodeId))
                {
                    cursor = db.query(false, "tableItem", new String[] { "primeryKey", "status" },
                            "path = ? AND name = ?", new String[] {
                            metadata.getMetadataValue(Metadata.Item.FILE_PATH), metadata.filename }, null, null, null,
                            null);
                }
                else
                {
                    cursor = db.query(false, "tableItem", new String[] { "primeryKey", "status" },
                            "id = ?", new String[] { metadata.nodeId },
                            null, null, null, null);
                }
                // Only the first matching row is updated even if several rows share the id.
                if (cursor.moveToNext())
                {
                    metaId = cursor.getLong(0);
                    String status = cursor.getString(1);
                    if (metaId != null)
                    {
                        SQLiteStatement sql = db.compileStatement("UPDATE tableItem SET path=?, name=?, modified=?, status=?, folder=? WHERE primeryKey=?");
                        sql.bindString(1, metadata.getMetadataValue(Metadata.Item.FILE_PATH));
                        sql.bindString(2, metadata.filename);
                        sql.bindLong(3, System.currentTimeMillis());
                        // An item still in status "N" keeps it; any other item is marked "U"
                        sql.bindString(4, "N".equals(status) ? "N" : "U");
                        sql.bindString(5, metadata.getFolderPath());
                        sql.bindLong(6, metaId);
                        sql.execute();
                        sql.close();
                    }
                }
                // Commits also when no row matched; the null return value then makes the caller
                // insert instead.
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                // Returning here still runs the finally block, which closes the cursor and ends
                // the transaction without commit.
                return null;
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                db.endTransaction();
            }
            return metaId;
        }
        
        /**
         * One UPDATE per key, scoped to this item's id; keys with no stored row change nothing.
         */
        private void updateMetadata(Metadata metadata, Long metaId)
        {
            db.beginTransaction();
            try
            {
                SQLiteStatement sql;
                for (String key : metadata.metadataMap.keySet())
                {
                    sql = db.compileStatement("UPDATE tableMetadata SET value =? WHERE id=? AND key=?");
                    sql.bindString(1, metadata.metadataMap.get(key));
                    sql.bindLong(2, metaId);
                    sql.bindString(3, key);
                    sql.execute();
                    sql.close();
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                db.endTransaction();
            }
        }
        
        /**
         * Fills metadataMap with matching item rows, then loads each item's key/value pairs by its
         * row key and appends the item to metadataArray, which is returned.
         */
        private ArrayList<Metadata> selectByKey(Map<String, String> keyValuePairs, boolean status)
        {
            selectByKeyFromItem(keyValuePairs, status);
            
            for (Metadata key : metadataMap.keySet())
            {
                Long value = metadataMap.get(key);
                Map<String, String> metaList = selectMetadataById(value.longValue());
                key.metadataMap = metaList;
                metadataArray.add(key);
            }
            return metadataArray;
        }
        
        /**
         * Builds "SELECT ... WHERE k1 = ? AND k2 = ?" from the map keys. Example: {"id": "a1"}
         * with selectDeleted false gives "WHERE id = ? AND status <> 'D'" with argument "a1".
         */
        private Map<Metadata, Long> selectByKeyFromItem(Map<String, String> keyValuePairs, boolean selectDeleted)
        {
            db.beginTransaction();
            // Both shared collections are cleared first so results of an earlier select on this
            // instance do not leak into this one.
            metadataArray.clear();
            metadataMap.clear();
            try
            {
                sqlBuilder.append("SELECT primeryKey, id, path, name, created, modified FROM tableItem WHERE ");
                Iterator<String> iterator = keyValuePairs.keySet().iterator();
                while (iterator.hasNext())
                {
                    String key = iterator.next();
                    sqlBuilder.append(key + " = ?");
                    if (iterator.hasNext())
                    {
                        sqlBuilder.append(" AND ");
                    }
                }
                // A caller that filters on status itself gets no extra status condition, so it can
                // ask for deleted rows explicitly.
                if (!selectDeleted && !keyValuePairs.containsKey("status"))
                {
                    sqlBuilder.append(" AND status <> 'D'");
                }
                // keySet and values of the same unchanged HashMap iterate in matching order, so
                // each argument lines up with its placeholder.
                String[] selectionArgs = keyValuePairs.values().toArray(new String[keyValuePairs.size()]);
                cursor = db.rawQuery(sqlBuilder.toString(), selectionArgs);
                while (cursor.moveToNext())
                {
                	// Each row becomes a new Metadata created through Reflection with the
                	// application instance.
                	Metadata mItem = Reflection.newInstance(App.getInstance(), Metadata.class);
                    long pk = cursor.getLong(0);
                    mItem.nodeId = cursor.getString(1);
                    mItem.setMetadataValue(Metadata.Item.FILE_PATH, cursor.getString(2));
                    mItem.filename = cursor.getString(3);
                    mItem.created = new Date(cursor.getLong(4));
                    mItem.modified = new Date(cursor.getLong(5));
                    // The row key is kept beside the item, not inside it, and is only used to
                    // fetch tableMetadata rows.
                    metadataMap.put(mItem, pk);
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                Log.e(TAG, e.getMessage());
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                if (sqlBuilder != null)
                {
                    sqlBuilder.setLength(0);
                }
                db.endTransaction();
            }
            return metadataMap;
        }
        
        /**
         * Returns items whose name ends with filename; key/value pairs are not loaded here.
         * Example: "a.pdf" gives pattern "%a.pdf", which matches "data.pdf" and "a.pdf".
         */
        private ArrayList<Metadata> selectItemsContainingFilename(String filename, boolean selectDeleted)
        {
            db.beginTransaction();
            metadataArray.clear();
            try
            {
                sqlBuilder.append("SELECT primeryKey, id, path, name, created, modified FROM tableItem WHERE name LIKE ?");
                if (!selectDeleted)
                {
                    sqlBuilder.append(" AND status <> 'D'");
                }
                // Only a leading wildcard is added, so the name must end with filename; LIKE
                // wildcards inside filename still apply.
                cursor = db.rawQuery(sqlBuilder.toString(), new String[] { "%" + filename });
                while (cursor.moveToNext())
                {
                	Metadata mItem = Reflection.newInstance(App.getInstance(), Metadata.class);
                    mItem.nodeId = cursor.getString(1);
                    mItem.setMetadataValue(Metadata.Item.FILE_PATH, cursor.getString(2));
                    mItem.filename = cursor.getString(3);
                    mItem.created = new Date(cursor.getLong(4));
                    mItem.modified = new Date(cursor.getLong(5));
                    metadataArray.add(mItem);
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                Log.e(TAG, e.getMessage());
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                if (sqlBuilder != null)
                {
                    sqlBuilder.setLength(0);
                }
                db.endTransaction();
            }
            return metadataArray;
        }
        
        /**
         * Example: source "/music" gives pattern "/music/%", matching "/music/rock" and
         * "/music/rock/live", but not "/music" itself or "/musicals".
         */
        private ArrayList<File> selectSubDirectoriesFrom(String source)
        {
            db.beginTransaction();
            ArrayList<File> directories = new ArrayList<File>();
            try
            {
                String query = "SELECT DISTINCT path FROM tableItem WHERE path LIKE ?";
                cursor = db.rawQuery(query, new String[] { source + "/%" });
                while (cursor.moveToNext())
                {
                    // Each stored path is passed through SystemInfo.makePathFull before becoming a
                    // File.
                    directories.add(new File(SystemInfo.makePathFull(cursor.getString(0))));
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                db.endTransaction();
            }
            return directories;
        }
        
        /**
         * Reads every item row keyed by its row key, attaches its key/value pairs and adds it to
         * metadataArray unless the list already contains it.
         */
        private ArrayList<Metadata> selectAll()
        {
            Map<Long, Metadata> metadataMap = selectAllFromItem();
            for (Long key : metadataMap.keySet())
            {
                Metadata mItem = metadataMap.get(key);
                Map<String, String> metaList = selectMetadataById(key);
                mItem.metadataMap = metaList;
                if (!metadataArray.contains(mItem))
                {
                    metadataArray.add(mItem);
                }
                if (metadataArray.isEmpty() == false)
                {
                    if (metadataArray.get(0) == mItem)
                    {
                        System.out.println();
                    }
                }
            }
            return metadataArray;
        }
        
        /**
         * Reads every row of tableItem with no status filter, so soft-deleted items are included.
         */
        private Map<Long, Metadata> selectAllFromItem()
        {
            db.beginTransaction();
            Map<Long, Metadata> metadataMap = new Hashtable<Long, Metadata>();
            try
            {
                String query = "SELECT primeryKey, id, path, name, created, modified FROM tableItem";
                cursor = db.rawQuery(query, new String[] {});
                while (cursor.moveToNext())
                {
                	Metadata mItem = Reflection.newInstance(App.getInstance(), Metadata.class);
                    mItem.nodeId = cursor.getString(1);
                    mItem.setMetadataValue(Metadata.Item.FILE_PATH, cursor.getString(2));
                    mItem.filename = cursor.getString(3);
                    mItem.created = new Date(cursor.getLong(4));
                    mItem.modified = new Date(cursor.getLong(5));
                    Long metaId = cursor.getLong(0);
                    metadataMap.put(metaId, mItem);
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                db.endTransaction();
            }
            return metadataMap;
        }
        
        /**
         * Returns the key/value pairs stored for one item row key as a new map, empty when none
         * exist or the query fails.
         */
        private Map<String, String> selectMetadataById(long metaId)
        {
            db.beginTransaction();
            Map<String, String> subMeta = new Hashtable<String, String>();
            try
            {
                String query = "SELECT * FROM tableMetadata WHERE id=?";
                cursor = db.rawQuery(query, new String[] { String.valueOf(metaId) });
                while (cursor.moveToNext())
                {
                    // Columns are found by name because the query selects every column of
                    // tableMetadata.
                    subMeta.put(cursor.getString(cursor.getColumnIndex("key")),
                            cursor.getString(cursor.getColumnIndex("value")));
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                db.endTransaction();
            }
            return subMeta;
        }
        
        /**
         * Soft delete: with a non-empty node id the row matches on id or on path and name; with an
         * empty id only path and name are used. Example: id "a1" gives "WHERE id=? OR (path=? AND
         * name=?)" with three bound values.
         */
        private void delete(Metadata metadata)
        {
            db.beginTransaction();
            try
            {
                sqlBuilder.setLength(0);
                sqlBuilder.append("UPDATE tableItem SET status='D'  WHERE ");
                // The placeholder count changes with this condition, so the binding branch below
                // must test the same condition.
                if (!"".equals(metadata.nodeId))
                {
                    sqlBuilder.append("id=? OR ");
                }
                sqlBuilder.append("(path=? AND name=?)");
                SQLiteStatement sql = db.compileStatement(sqlBuilder.toString());
                if (!"".equals(metadata.nodeId))
                {
                    sql.bindString(1, metadata.nodeId);
                    sql.bindString(2, metadata.getMetadataValue(Metadata.Item.FILE_PATH));
                    sql.bindString(3, metadata.filename);
                }
                else
                {
                    sql.bindString(1, metadata.getMetadataValue(Metadata.Item.FILE_PATH));
                    sql.bindString(2, metadata.filename);
                }
                sql.execute();
                sql.close();
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                db.endTransaction();
            }
        }
        
        /**
         * Same matching rule as delete, but the row is removed at once; tableMetadata rows with
         * its key remain.
         */
        private void deleteForGood(Metadata metadata)
        {
            db.beginTransaction();
            try
            {
                sqlBuilder.setLength(0);
                sqlBuilder.append("DELETE FROM tableItem WHERE ");
                if (!"".equals(metadata.nodeId))
                {
                    sqlBuilder.append("id=? OR ");
                }
                sqlBuilder.append("(path=? AND name=?)");
                SQLiteStatement sql = db.compileStatement(sqlBuilder.toString());
                if (!"".equals(metadata.nodeId))
                {
                    sql.bindString(1, metadata.nodeId);
                    sql.bindString(2, metadata.getMetadataValue(Metadata.Item.FILE_PATH));
                    sql.bindString(3, metadata.filename);
                }
                else
                {
                    sql.bindString(1, metadata.getMetadataValue(Metadata.Item.FILE_PATH));
                    sql.bindString(2, metadata.filename);
                }
                sql.execute();
                sql.close();
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                db.endTransaction();
            }
        }
        
        /**
         * Deletes the key/value rows of every item in status "D", then those items, then sets
         * every remaining item's status to the four-letter text 'NULL', which is not SQL NULL.
         */
        private void clean()
        {
            db.beginTransaction();
            try
            {
                String query = "SELECT primeryKey FROM tableItem WHERE status='D'";
                cursor = db.rawQuery(query, new String[] {});
                while (cursor.moveToNext())
                {
                    // Key/value rows are removed first, while the "D" items still exist to supply
                    // their row keys.
                    SQLiteStatement metaDlt = db.compileStatement("DELETE FROM tableMetadata WHERE id=?");
                    metaDlt.bindString(1, cursor.getString(0));
                    metaDlt.execute();
                }
                SQLiteStatement sql = db.compileStatement("DELETE FROM tableItem WHERE status = 'D'");
                sql.execute();
                // After this reset, a later updateItem marks these items "U", since their status
                // is no longer "N".
                sql = db.compileStatement("UPDATE tableItem SET status = 'NULL'");
                sql.execute();
                sql.close();
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                db.endTransaction();
            }
        }
        
        /**
         * True when the item carries at least one key/value pair.
         */
        private boolean hasSubMetadata(Metadata metadata)
        {
            return !metadata.metadataMap.isEmpty();
        }
        
        /**
         * Uses the same lookup as updateItem, node id or else path and name, and sets only the
         * first matching row's status to 'NULL'.
         */
        private void cleanUpdatedStatusForItem(Metadata metadata)
        {
            db.beginTransaction();
            try
            {
                if ((metadata.nodeId == null) && (metadata.filename != null))
                {
                    metadata.nodeId = FileExtensionFilter.getFilenameWithoutExtension(metadata.filename);
                }
                if ("".equals(metadata.nodeId))
                {
                    cursor = db.query(false, "tableItem", new String[] { "primeryKey" },
                            "path = ? AND name = ?", new String[] {
                                    metadata.getMetadataValue(Metadata.Item.FILE_PATH), metadata.filename }, null, null, null,
                            null);
                }
                else
                {
                    cursor = db.query(false, "tableItem", new String[] { "primeryKey" },
                            "id = ?", new String[] { metadata.nodeId },
                            null, null, null, null);
                }
                if (cursor.moveToNext())
                {
                    Long metaId = cursor.getLong(0);
                    if (metaId != null)
                    {
                        SQLiteStatement sql = db.compileStatement("UPDATE tableItem SET status = 'NULL' WHERE primeryKey=?");
                        sql.bindLong(1, metaId);
                        sql.execute();
                        sql.close();
                    }
                }
                
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                db.endTransaction();
            }
        }
        
        /**
         * Deleting with a null where clause removes every row; both tables are cleared together
         * or, on failure, neither is.
         */
        private void reset()
        {
            db.beginTransaction();
            try
            {
                db.delete("tableItem", null, null);
                db.delete("tableMetadata", null, null);
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
            	CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            finally
            {
                db.endTransaction();
            }
        }
        
    }
}
