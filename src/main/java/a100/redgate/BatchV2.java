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

public class BatchV2 extends Configured implements Tool {
	
	public static enum COUNTER_DEBUG {
		LINE_PARSE_ERROR, HBASE_EXP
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

			} else
				context.getCounter(COUNTER_DEBUG.LINE_PARSE_ERROR).increment(1);
		}

		String genKeyStr(String row) {
			String[] fields = row.split("\u0001");
			if (fields.length < 6)
				return null;
			String UniqueId = fields[1].trim();
			String DomainName = fields[2].trim();
			String DumpTime = fields[5].trim();
			
			if (UniqueId.equals("") || UniqueId.equalsIgnoreCase("null")
					|| DomainName.equals("") || DomainName.equals("null")
					|| DumpTime.equals("") || DumpTime.equals("null"))
				return null;
			
			String DumpDate = DumpTime.length() < 10 ? DumpTime : DumpTime.substring(0, 10);
			if (!DumpDate.matches("\\d{4}-\\d{2}-\\d{2}"))
				return null;

			return new StringBuilder(DumpDate).append("_")
					.append(UniqueId).append("_")
					.append(DomainName).toString();
		}
	}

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

			String row = key.toString(); // date_userid_domain

			// limit 3 keeps underscores inside the domain name
			String[] sa = row.split("_", 3);

			Put put = new Put(Bytes.toBytes(row));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DumpDate.bytes,
					Bytes.toBytes(sa[0]));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes,
					Bytes.toBytes(sa[1]));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes,
					Bytes.toBytes(sa[2]));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes,
					Bytes.toBytes(reqCount));
			context.write(null, put);

		}
	}

	public int run(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.printf(
					"Usage: %s [generic options] <file1,file2,...> <output dir> <sandbox>\n",
					getClass().getSimpleName());
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		Job job = new Job(getConf(), "JobName_" + this.getClass().getName());
		job.setJarByClass(BatchV2.class);

		String inputPath = args[0];
		String outputPath = args[1];

		FileInputFormat.addInputPaths(job, inputPath);
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		Utils_HDFS.checkAndDelete(outputPath, job.getConfiguration());

		job.setMapperClass(XMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(IntWritable.class);
		job.setCombinerClass(XReducerCombiner.class);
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
		int ret;
		if (args.length > 0 && args[args.length-1].trim().equalsIgnoreCase("sandbox")) {
			System.out.println("sandbox mode");
			ret = ToolRunner.run(getHBaseConfiguration(true), new BatchV2(), args);
		} else {
			System.out.println("cluster mode");
			ret = ToolRunner.run(getHBaseConfiguration(false), new BatchV2(), args);
		}
		
		System.exit(ret);
	}

	public static Configuration getHBaseConfiguration(boolean onSandbox) {

		Configuration config = HBaseConfiguration.create();

		if (onSandbox) {
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
			config.set("hbase.master", "127.0.0.1:60000");			
		}else {
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", "203.0.113.10");
			config.set("hbase.master", "203.0.113.10:60000");			
		}

		return config;
	}

}
