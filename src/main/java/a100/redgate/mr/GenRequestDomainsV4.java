package a100.redgate.mr;

import a100.redgate.mr.util.Utils_HDFS;

import java.io.IOException;
import java.util.Iterator;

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

/**
 * Counts (user, domain) pairs in comma-separated input files and writes one HBase row per pair,
 * keyed "user_domain", to the table named by redgate.table.
 */
public class GenRequestDomainsV4 extends Configured implements Tool {

	/**
	 * The key "user^Adomain" is split at the ^A into UserID and DomainName, and the row key joins
	 * the two with "_", so a "_" inside either stays in place.
	 */
	public static class MyTableReducer extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {

		public static final byte[] CF1 = "cf1".getBytes();

		public static final byte[] UserID = "UserID".getBytes();
		public static final byte[] DomainName = "DomainName".getBytes();
		public static final byte[] Req = "Req".getBytes();

		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException,
				InterruptedException {

			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();
			}

			String[] sa = key.toString().split("\u0001");
			String row = sa[0] + "_" + sa[1];
			Put put = new Put(Bytes.toBytes(row));
			put.add(CF1, UserID, Bytes.toBytes(sa[0]));
			put.add(CF1, DomainName, Bytes.toBytes(sa[1]));
			// The count is stored as a 4-byte big-endian int, which is the layout the Merge
			// mappers read back with ByteBuffer.getInt.
			put.add(CF1, Req, Bytes.toBytes(reqCount));
			// The key is null because the table output ignores it and writes only the Put.
			context.write(null, put);
		}


	}

	public static class XMapper extends Mapper<Object, Text, Text, IntWritable> {

		private final Text w = new Text();
		private static final IntWritable ONE = new IntWritable(1);

		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {

			String keyStr = genKeyStr(value.toString());
			if (keyStr != null) {
				w.set(keyStr);
				context.write(w, ONE);
			}
		}
	
		/**
		 * Returns null to drop a row whose id, domain or dump time is empty or "null", or a row with
		 * fewer than six fields.
		 */
		String genKeyStr(String row) {
			String[] fields = row.split(",");
			if (fields.length < 6)
				return null;
	
			String UniqueId = fields[1].trim();
			String DomainName = fields[2].trim();
			String DumpTime = fields[5].trim();
	
			// Only the id check ignores case, so "NULL" is dropped here but is kept as a domain or
			// dump time.
			if (UniqueId.equals("") || UniqueId.equalsIgnoreCase("null"))
				return null;
			if (DomainName.equals("") || DomainName.equals("null"))
				return null;
			if (DumpTime.equals("") || DumpTime.equals("null"))
				return null;
	
			// For example, id "u1" and domain "a.com" give the key "u1^Aa.com".
			return new StringBuilder(UniqueId).append("\u0001").append(DomainName).toString();
		}
	}

	/**
	 * Sums the partial counts without changing the key. It can run as a combiner because addition
	 * gives the same total however the counts are grouped.
	 */
	public static class XReducerCombiner extends Reducer<Text, IntWritable, Text, IntWritable> {

		private final IntWritable totalCount = new IntWritable();

		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException,
				InterruptedException {
			int reqCount = 0;
			for (Iterator<IntWritable> it = values.iterator(); it.hasNext();) {
				IntWritable val = it.next();
				reqCount += val.get();
			}
			totalCount.set(reqCount);
			context.write(key, totalCount);
		}

	}

	@Override
	public int run(String[] args) throws Exception {

		if (args.length != 2) {
			System.out.printf("Usage: %s [generic options] <file1,file2,...> <output dir>\n", getClass()
					.getSimpleName());
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}
		Job job = new Job(getConf(), "JobName_" + getClass().getName());
		job.setJarByClass(GenRequestDomainsV4.class);

		String inputPath = args[0];
		String outputPath = args[1];
		FileInputFormat.addInputPaths(job, inputPath);
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		
		// Clears the output directory, because the job fails at submission if it already exists.
		Utils_HDFS.checkAndDelete(outputPath, job.getConfiguration());

		job.setMapperClass(XMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(IntWritable.class);
		job.setCombinerClass(XReducerCombiner.class);

		// If redgate.table is unset, the table name is empty and the job cannot write.
		String tabName = job.getConfiguration().get("redgate.table", "");
		// This also sets the table output format and the reducer, so the file output path only
		// satisfies FileOutputFormat.
		TableMapReduceUtil.initTableReducerJob(tabName, MyTableReducer.class, job);

		// setup timer
		long startTime = System.currentTimeMillis();

		// execute
		boolean b = job.waitForCompletion(true);
		if (!b) {
			throw new IOException("error with job!");
		}
		long endTime = System.currentTimeMillis();
		System.out.println("Execution Time: ms -- " + (endTime - startTime));
		System.out.println("Execution Time: minute -- " + (endTime - startTime) / 60000);

		// check error
		long nErr = printCounter(job, COUNTER_DEBUG.HBASE_EXP);
		if (nErr != 0) {
			System.out.println("Something Wrong with HBase");
		}

		return 0;
	}

	long printCounter(Job job, COUNTER_DEBUG counter) throws Exception {

		Counter c = job.getCounters().findCounter(counter);
		System.out.println(c.getDisplayName() + ": " + c.getValue());

		return c.getValue();
	}
	
	public enum COUNTER_DEBUG {
		COUNTER_FOO, COUNTER_HBASE_CONNS, HBASE_EXP
	};

	public static void main(String[] args) throws Exception {

		int exitCode = ToolRunner.run(getHBaseConfiguration(), new GenRequestDomainsV4(), args);
		System.exit(exitCode);
	}
	
	public static Configuration getHBaseConfiguration() {
		
		Configuration config = HBaseConfiguration.create();
		
		// for VM
		config.set("hbase.zookeeper.property.clientPort", "2181");
		config.set("hbase.zookeeper.quorum", "203.0.113.10");
		config.set("hbase.master", "203.0.113.10:60000");

		return config;
	}

}
