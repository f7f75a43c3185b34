/*
 * Counts requests per day, user id and domain from ^A-delimited text rows and stores each count as
 * one HBase row. XMapper turns every usable line into a composite key with a count of one,
 * XReducerCombiner pre-sums those counts on the map side, and XTableReducer sums them again and
 * writes a Put. run wires the three into a job whose target table comes from the redgate.table
 * property, and main picks the ZooKeeper and master settings before ToolRunner calls run.
 */
package a100.redgate;

import a100.redgate.mr.util.Utils_HDFS;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class BatchV3 extends Configured implements Tool {
	/**
	 * The (char) 1 control character separates fields both in the input rows and in the composite
	 * key, so no id or domain value may contain it.
	 */
	public final static String DELIMITER = String.valueOf((char) (1));
	
	public enum COUNTER_DEBUG {
		LINE_PARSE_ERROR, HBASE_EXP
	}

	public static class XMapper extends Mapper<Object, Text, Text, IntWritable> {
		private final Text w = new Text();
		private final static IntWritable ONE = new IntWritable(1);

		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String s = value.toString();
			String keyStr = genKeyStr(s);
			if (keyStr != null) {
				w.set(keyStr);
				context.write(w, ONE);
			} else {
				// Rejected lines are only counted, so the job still succeeds and the total shows
				// up in the job counters.
				context.getCounter(COUNTER_DEBUG.LINE_PARSE_ERROR).increment(1);
			}
		}

		// builds "date<DELIMITER>id<DELIMITER>domain" from fields 5, 1 and 2; null for rows without usable values
		String genKeyStr(String row) {
			// String.split drops trailing empty strings, so a row whose last fields are blank can
			// come back with fewer than six entries and be rejected here.
			String[] fields = row.split(DELIMITER);
			if (fields.length < 6)
				return null;
			String UniqueId = fields[1].trim();
			String DomainName = fields[2].trim();
			String DumpTime = fields[5].trim();
			if (UniqueId.equals("") || UniqueId.equalsIgnoreCase("null") || DomainName.equals("") || DomainName.equals("null")
					|| DumpTime.equals("") || DumpTime.equals("null")){
				return null; // only include valid raw data
			}
			// Only the date part is kept, e.g. "2015-03-07 12:00:01" becomes "2015-03-07"; a
			// shorter value is kept whole and then fails the pattern, which needs exactly ten
			// characters.
			String DumpDate = DumpTime.length() < 10 ? DumpTime : DumpTime.substring(0, 10);
			if (!DumpDate.matches("\\d{4}-\\d{2}-\\d{2}"))
				return null;
			return new StringBuilder(DumpDate).append(DELIMITER).append(UniqueId).append(DELIMITER).append(DomainName).toString();
		}
	}

	/**
	 * Usable as a combiner because addition can be split across partial groups and its input and
	 * output types both match the map output.
	 */
	public static class XReducerCombiner extends Reducer<Text, IntWritable, Text, IntWritable> {
		private final IntWritable totalCount = new IntWritable();

		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
			// since illegal rows have been filtered by genKeyStr(), we are confident that no empty is involved
			int reqCount = 0;
			for (IntWritable val : values)
				reqCount += val.get();
			totalCount.set(reqCount);
			context.write(key, totalCount);
		}
	}

	/**
	 * Writes the reduce output into HBase
	 */
	public static class XTableReducer extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {
		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
			int reqCount = 0;
			for (IntWritable val : values)
				reqCount += val.get();
			String row = key.toString();
			String[] sa = row.split(DELIMITER);
			// The row key is the whole composite key, separators included, so each date, id and
			// domain triple maps to exactly one row.
			Put put = new Put(Bytes.toBytes(row));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DumpDate.bytes, Bytes.toBytes(sa[0]));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes, Bytes.toBytes(sa[1]));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes, Bytes.toBytes(sa[2]));
			// The count is stored as a four-byte big-endian int from Bytes.toBytes(int), not as
			// text.
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes, Bytes.toBytes(reqCount));
			// Only the Put carries the row key, so the output key is left null.
			context.write(null, put);
		}
	}

	public int run(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.printf("Usage: %s [generic options] <file1,file2,...> <output dir> <sandbox>\n", getClass().getSimpleName());
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}
		// The job is built from getConf(), so -D options parsed by ToolRunner, such as
		// redgate.table, are visible here.
		Job job = new Job(getConf(), "JobName_" + getClass().getName());
		job.setJarByClass(BatchV3.class);

		String inputPath = args[0];
		String outputPath = args[1];
		FileInputFormat.addInputPaths(job, inputPath);
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		Utils_HDFS.checkAndDelete(outputPath, job.getConfiguration());
		job.setMapperClass(XMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(IntWritable.class);
		job.setCombinerClass(XReducerCombiner.class);
		// OutputFormatClass is handled in initTableReducerJob() call
		TableMapReduceUtil.initTableReducerJob(job.getConfiguration().get("redgate.table", ""), XTableReducer.class, job);
		long startTime = System.currentTimeMillis();
		boolean b = job.waitForCompletion(true);
		if (!b)
			throw new IOException("error with job!");
		long endTime = System.currentTimeMillis();
		System.out.println("Execution Time: ms -- " + (endTime - startTime));
		// Integer division truncates, e.g. 150000 ms prints 2 minutes.
		System.out.println("Execution Time: minute -- " + ((endTime - startTime) / 60000));
		// A nonzero HBASE_EXP count only prints a warning; the method still returns 0.
		if (printCounter(job, COUNTER_DEBUG.HBASE_EXP) != 0)
			System.out.println("Something Wrong with HBase");
		return 0;
	}

	long printCounter(Job job, COUNTER_DEBUG counter) throws Exception {
		Counter c1 = job.getCounters().findCounter(counter);
		System.out.println(c1.getDisplayName() + ": " + c1.getValue());
		return c1.getValue();
	}

	public static void main(String[] args) throws Exception {
		Configuration config = HBaseConfiguration.create();
		// The last argument is only inspected, not removed, so run also receives it among its
		// arguments.
		String arg = args.length > 0 ? args[args.length - 1].trim() : "";
		if (arg.startsWith("zkeeper=")) {
			// For "zkeeper=node1" the quorum is node1 and the master becomes node1:60000.
			String zkeeper = arg.split("=")[1];
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", zkeeper);
			config.set("hbase.master", zkeeper + ":60000");
		} else {
			// otherwise in the sandbox mode
			System.out.println("sandbox mode");
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
			config.set("hbase.master", "127.0.0.1:60000");
		}
		int code = ToolRunner.run(config, new BatchV3(), args);
		System.exit(code);
	}
}
