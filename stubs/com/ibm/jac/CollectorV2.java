// Stand-in for the collector framework that loads collectors: only what DockerV1 calls and overrides.
package com.ibm.jac;

import java.util.Vector;

public abstract class CollectorV2 {

	public static class CollectorTable {
		private final String name;
		private final Vector<Column> columns = new Vector<>();

		public CollectorTable(String aName) {
			name = aName;
		}

		public void addColumn(Column aColumn) {
			columns.addElement(aColumn);
		}

		public Vector getColumns() {
			return columns;
		}

		public static class Column {
			private final String name;

			// The SQL type and size serve the framework's database, which is not here.
			public Column(String aName, int aSqlType, int aSize) {
				name = aName;
			}

			public String getName() {
				return name;
			}
		}
	}

	// Trace hooks: the framework's trace is not kept here.
	public void entry(Object anObject, String aMethodName) {
	}

	public void exit(Object anObject, String aMethodName) {
	}

	public void stackTrace(Throwable anException, Object anObject, String aMethodName) {
	}

	// An error comes back as a message of one row that holds its text.
	public Message errorMessage(String aText) {
		Message message = new Message("ERROR");
		message.getDataVector().addElement(new Object[] {aText});
		return message;
	}

	public abstract Message[] executeV2();

	public abstract CollectorTable[] getTables();

	public abstract Vector getParameters();

	public abstract int getReleaseNumber();
}
