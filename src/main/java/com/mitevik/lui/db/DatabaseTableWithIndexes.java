/*
 * Adds index definitions to a database table and performs table checks and creation by wrapping
 * the table definition and those indexes in a new ZTableWithIndexes on each call. Tables that are
 * not required report success without touching the database. Index creation here goes through the
 * main database plugin.
 */
package com.mitevik.lui.db;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;

import java.sql.Connection;
import java.sql.SQLException;

public class DatabaseTableWithIndexes extends DatabaseTable implements DatabaseTable.TableCreator {
	/**
	 * Stored as given and exposed both directly and through getIndexes.
	 */
	public final ZIndexDefinition[] mIndexes;

	public DatabaseTableWithIndexes(ZTableWithIndexes tableDefinitionWithIndexes) {
		this(tableDefinitionWithIndexes, tableDefinitionWithIndexes.mIndexes);
	}

	public DatabaseTableWithIndexes(ZTable tableDefinition, ZIndexDefinition[] indexes) {
		super(tableDefinition);
		mIndexes = indexes;
	}

	@Override
	public boolean checkIfTableExistsAndInitIfNecessary(Connection conn, boolean mayRecreateTable) throws SQLException, InternalServerException {
		if(!isTableThatMustExist()) {
			return true;	//not really necessary, return anything for now
		}
		// Uses the main plugin and enables logging of any table recreation.
		return checkIfTableExistsAndInitIfNecessary(conn, LUIMain.getMainDBPlugin(), mayRecreateTable, true);
	}

	@Override
	public boolean checkIfTableExistsAndInitIfNecessary(Connection conn, SystemDatabasePlugin databasePlugin, boolean mayRecreateTable, boolean logTableRecreation) throws SQLException, InternalServerException {
		if(!isTableThatMustExist()) {
			return true;	//not really necessary, return anything for now
		}
		// A fresh wrapper is built for each call, so no per-call state is kept on this object.
		return new ZTableWithIndexes(mTableDefinition, mIndexes).checkIfTableExistsAndInitIfNecessary(conn, databasePlugin, mayRecreateTable, true);
	}

	@Override
	public void initOrReplaceTable(Connection conn, boolean mayRecreate) throws SQLException, InternalServerException {
		new ZTableWithIndexes(mTableDefinition, mIndexes).initOrReplaceTable(conn, mayRecreate);
	}
	
	/**
	 * Unlike the transfer path, which passes the target plugin, this always creates indexes
	 * through the main plugin.
	 */
	public void createIndexes(Connection conn) throws SQLException {
		final SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
		plugin.createIndexes(mTableDefinition.mName, mIndexes, conn, LUIMain.sLogger);
	}

	public ZIndexDefinition[] getIndexes() {
		return mIndexes;
	}
}
