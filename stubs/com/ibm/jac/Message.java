// Stand-in for the collector framework that loads collectors: a table of rows sent on by the framework.
package com.ibm.jac;

import java.util.Vector;

public class Message {
	private final String tableName;
	private final Vector<Object[]> data = new Vector<>();

	public Message(String aTableName) {
		tableName = aTableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Vector getDataVector() {
		return data;
	}
}
