package a100.redgate;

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
 * Counts requests per user and domain from comma-separated lines and writes one HBase row per pair
 * into the table named by redgate.table.
 */
public class BatchV1 extends Configured implements Tool {
	
	public static enum COUNTER_DEBUG {
		COUNTER_FOO, COUNTER_HBASE_CONNS, HBASE_EXP
	};

	public static class XMapper extends
			Mapper<Object, Text, Text, IntWritable> {

		private final Text w = new Text();
		private static final IntWritable ONE = new IntWritable(1);

		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String line = value.toString();

			String keyStr = genKeyStr(line);

			if (keyStr != null) {
				w.set(keyStr);
				context.write(w, ONE);

			}
		}

		/**
		 * Returns null for a line with fewer than six comma-separated fields. The UniqueId check
		 * ignores case, but the other two match only lowercase "null".
		 */
		String genKeyStr(String row) {
			String[] fields = row.split(",");
			if (fields.length < 6)
				return null;
			String UniqueId = fields[1].trim();
			String DomainName = fields[2].trim();
			String DumpTime = fields[5].trim();
			
			if (UniqueId.equals("") || UniqueId.equalsIgnoreCase("null")
					|| DomainName.equals("") || DomainName.equals("null")
					|| DumpTime.equals("") || DumpTime.equals("null"))
				return null;
			
			// Builds a key such as "u42^Aexample.com"; the reducer splits it again on ^A.
			return new StringBuilder(UniqueId).append("\u0001")
				.append(DomainName).toString();
		}
	}

	/**
	 * Used as the combiner, so it must be associative and keep the Text/IntWritable types; partial
	 * sums are added again in the reducer.
	 */
	public static class XReducerCombiner extends
			Reducer<Text, IntWritable, Text, IntWritable> {

		private final IntWritable totalCount = new IntWritable();

		public void reduce(Text key, Iterable<IntWritable> values,
				Context context) throws IOException, InterruptedException {
			int reqCount = 0;
			Iterator<IntWritable> it = values.iterator();
			while (it.hasNext()) {

				IntWritable val = it.next();
				reqCount += val.get();
			}

			totalCount.set(reqCount);
			context.write(key, totalCount);
		}
	}

	public static class XTableReducer
			extends
			TableReducer<Text, IntWritable, ImmutableBytesWritable> {
		public void reduce(Text key, Iterable<IntWritable> values,
				Context context) throws IOException, InterruptedException {

			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();
			}

			String[] sa = key.toString().split("\u0001");

			String row = sa[0] + "_" + sa[1]; // userid_domain

			Put put = new Put(Bytes.toBytes(row));
			put.add(TablesV1.RequestDomains.CF1, TablesV1.RequestDomains.UserID,
					Bytes.toBytes(sa[0]));
			put.add(TablesV1.RequestDomains.CF1, TablesV1.RequestDomains.DomainName,
					Bytes.toBytes(sa[1]));
			// Stored as a 4-byte int from Bytes.toBytes(int), so readers must decode it with
			// Bytes.toInt.
			put.add(TablesV1.RequestDomains.CF1, TablesV1.RequestDomains.Req,
					Bytes.toBytes(reqCount));
			// TableOutputFormat ignores the key; the row key is the one in the Put.
			context.write(null, put);

		}
	}

	@Override
	public int run(String[] args) throws Exception {
		// Needs exactly two arguments, unlike BatchV2 and BaseMR, which accept a trailing mode
		// argument.
		if (args.length != 2) {
			System.out.printf("Usage: %s [generic options] <file1,file2,...> <output dir>\n",
					getClass().getSimpleName());
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		Job job = new Job(getConf(), "JobName_" + this.getClass().getName());
		job.setJarByClass(BatchV1.class);

		String inputPath = args[0];
		String outputPath = args[1];

		FileInputFormat.addInputPaths(job, inputPath);
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		Utils_HDFS.checkAndDelete(outputPath, job.getConfiguration());

		job.setMapperClass(XMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(IntWritable.class);
		job.setCombinerClass(XReducerCombiner.class);
		// Sets the reducer and TableOutputFormat; with redgate.table unset the table name is the
		// empty string.
		TableMapReduceUtil.initTableReducerJob(
				job.getConfiguration().get("redgate.table", ""),
				XTableReducer.class, job);

		long startTime = System.currentTimeMillis();
		boolean succeeded = job.waitForCompletion(true);
		if (!succeeded) {
			throw new IOException("error with job!");
		}

		long endTime = System.currentTimeMillis();
		System.out.println("Execution Time: ms -- " + (endTime - startTime));
		System.out.println("Execution Time: minute -- "
				+ (endTime - startTime) / (1000 * 60));

		// Only reports HBASE_EXP; nothing in this job increments it, so it prints 0 unless other
		// code does.
		if (printCounter(job, COUNTER_DEBUG.HBASE_EXP) != 0)
			System.out.println("Something Wrong with HBase");
				
		return 0;
	}

	long printCounter(Job job, COUNTER_DEBUG counter) throws Exception {
		Counter c = job.getCounters().findCounter(counter);
		System.out.println(c.getDisplayName() + ": " + c.getValue());
		return c.getValue();
	}

	public static void main(String args[]) throws Exception {

		// The HBase settings are fixed here; -D generic options parsed by ToolRunner can still
		// override them.
		int ret = ToolRunner.run(getHBaseConfiguration(), new BatchV1(), args);
		System.exit(ret);
	}

	public static Configuration getHBaseConfiguration() {

		Configuration config = HBaseConfiguration.create();

		config.set("hbase.zookeeper.property.clientPort", "2181");
		config.set("hbase.zookeeper.quorum", "203.0.113.10");
		config.set("hbase.master", "203.0.113.10:60000");

		return config;
	}

	public static class TablesV1 {
		public static class RequestDomains {
			public static final byte[] CF1 = "cf1".getBytes();
			
			public static final byte[] UserID = "UserID".getBytes();
			public static final byte[] DumpDate = "DumpDate".getBytes();
			public static final byte[] DomainName = "DomainName".getBytes();
			public static final byte[] Req = "Req".getBytes();
		}

		public static class RequestDomainsSum {
			public static final byte[] CF1 = "cf1".getBytes();
			
			public static final byte[] UserID = "UserID".getBytes();
			public static final byte[] DomainName = "DomainName".getBytes();
			public static final byte[] Req = "Req".getBytes();
		}
	}

}
