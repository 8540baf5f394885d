// Stand-in for the collector framework that loads collectors: it creates the collector named on the
// command line, runs it and prints every table it returns.
package com.ibm.jac;

import java.util.Arrays;

public class RunCollector {

	public static void main(String[] args) throws Exception {
		CollectorV2 collector = (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		for (Message message : collector.executeV2()) {
			System.out.println(message.getTableName());
			for (Object row : message.getDataVector()) {
				System.out.println("\t" + Arrays.toString((Object[]) row));
			}
		}
	}
}
