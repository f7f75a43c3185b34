package a100.redgate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * One HBase mini cluster for all test classes, its ZooKeeper on port 2181 where the jobs' own
 * settings look, and the helpers the tests share.
 */
public class Harness {
	static HBaseTestingUtility util;

	/**
	 * Synchronized so every test class gets the same cluster; util is set only after the port
	 * check, so a failed start is tried again on the next call.
	 */
	public static synchronized HBaseTestingUtility cluster() throws Exception {
		if (util == null) {
			HBaseTestingUtility u = new HBaseTestingUtility();
			// The jobs build their own settings and look for ZooKeeper on 2181, so the mini
			// cluster must listen there.
			u.getConfiguration().setInt("test.hbase.zookeeper.property.clientPort", 2181);
			u.startMiniCluster();
			// Any other client port means 2181 was held by another server, and the jobs would
			// reach that server instead.
			if (u.getZkCluster().getClientPort() != 2181)
				throw new IllegalStateException("port 2181 is taken: stop the local HBase server first");
			util = u;
		}
		return util;
	}

	/** Creates the table with the given families, or empties it where it exists. */
	public static void table(String name, String... families) throws Exception {
		TableName tn = TableName.valueOf(name);
		// cluster() also sets util, which the lines below use.
		if (!cluster().getHBaseAdmin().tableExists(tn)) {
			util.createTable(tn, families);
			return;
		}
		// Rows are deleted one by one, so an existing table keeps the families it was made with;
		// the families passed now are then ignored.
		try (Table t = util.getConnection().getTable(tn); ResultScanner rs = t.getScanner(new Scan())) {
			for (Result r : rs)
				t.delete(new Delete(r.getRow()));
		}
	}

	/** A request line: fields 1, 2 and 5 are user id, domain and dump time. */
	public static String line(String sep, String user, String domain, String time) {
		// Six fields, e.g. line(",", "u1", "a.com", "t") gives "1,u1,a.com,/,200,t"; fields 0, 3
		// and 4 are fixed.
		return "1" + sep + user + sep + domain + sep + "/" + sep + "200" + sep + time;
	}

	/** A file of these lines in a new folder. */
	public static String input(String... lines) throws Exception {
		// A fresh folder each call keeps runs apart; the target folder must already exist.
		File f = new File(Files.createTempDirectory(Paths.get("target"), "in").toFile(), "requests.txt");
		Files.write(f.toPath(), Arrays.asList(lines));
		return f.getPath();
	}

	public static String output() throws Exception {
		// The out folder itself is not created, because a Hadoop job refuses an output folder that
		// already exists.
		return Files.createTempDirectory(Paths.get("target"), "out").resolve("out").toString();
	}

	/** The lines of the part files in an output folder. */
	public static List<String> lines(String dir) throws Exception {
		List<String> out = new ArrayList<String>();
		// Only part- files hold records; _SUCCESS and other files beside them are skipped.
		for (File f : new File(dir).listFiles())
			if (f.getName().startsWith("part-"))
				out.addAll(Files.readAllLines(f.toPath()));
		return out;
	}

	/** Writes a row as BatchV2, V4 and V5 do: row date_user_domain, family domains. */
	public static void request(String table, String date, String user, String domain, int count) throws Exception {
		Put put = new Put(Bytes.toBytes(date + "_" + user + "_" + domain));
		put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DumpDate.bytes, Bytes.toBytes(date));
		put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes, Bytes.toBytes(user));
		put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes, Bytes.toBytes(domain));
		// The count is stored as a four-byte int, which dump shows as e.g. \x00\x00\x00\x02.
		put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes, Bytes.toBytes(count));
		put(table, put);
	}

	public static void put(String table, Put put) throws Exception {
		try (Table t = cluster().getConnection().getTable(TableName.valueOf(table))) {
			t.put(put);
		}
	}

	/** One line a row: the row key, then family:qualifier=value, bytes shown as toStringBinary. */
	public static String dump(String table) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Table t = cluster().getConnection().getTable(TableName.valueOf(table));
				ResultScanner rs = t.getScanner(new Scan())) {
			for (Result r : rs) {
				sb.append(Bytes.toStringBinary(r.getRow()));
				// A Result keeps its cells sorted by family and qualifier, so expected lines list
				// qualifiers alphabetically.
				for (Cell c : r.rawCells())
					sb.append(' ').append(Bytes.toString(CellUtil.cloneFamily(c))).append(':')
							.append(Bytes.toString(CellUtil.cloneQualifier(c))).append('=')
							.append(Bytes.toStringBinary(CellUtil.cloneValue(c)));
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/** The settings that README's -D gives a job: its own settings, the quorum on this machine. */
	public static String[] args(String... args) {
		// The quorum goes first because generic options must come before the job's own arguments.
		List<String> all = new ArrayList<String>(Arrays.asList("-D", "hbase.zookeeper.quorum=localhost"));
		all.addAll(Arrays.asList(args));
		return all.toArray(new String[0]);
	}

	/** Runs the call; returns what it printed and what Job logged (the counters among it). */
	public static String run(Callable<?> call) throws Exception {
		// Started before capturing, so cluster start-up output stays out of the returned text.
		cluster();
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger jobLog = Logger.getLogger(Job.class);
		jobLog.setLevel(Level.INFO);
		jobLog.addAppender(appender);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			call.call();
		} finally {
			// Restored in finally so a failing call leaves neither stdout captured nor the
			// appender on Job's logger for later tests.
			System.setOut(stdout);
			jobLog.removeAppender(appender);
		}
		return out + "\n" + log;
	}
}
