package a100.redgate;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.ToolRunner;

/**
manage properties:
-D redgate.table=<TableName>
 */
public class BatchV4 extends BaseMR {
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
				context.getCounter(COUNTER_DEBUG_BASE.LINE_PARSE_ERROR).increment(1);
			}
		}

		// builds "date^Aid^Adomain" from fields 5, 1 and 2; null for rows without usable values
		String genKeyStr(String row) {
			String[] fields = row.split("\u0001");
			if (fields.length < 6)
				return null;
			String UniqueId = fields[1].trim();
			String DomainName = fields[2].trim();
			String DumpTime = fields[5].trim();
			if (UniqueId.equals("") || UniqueId.equalsIgnoreCase("null") || DomainName.equals("") || DomainName.equals("null")
					|| DumpTime.equals("") || DumpTime.equals("null")){
				return null; // only include valid raw data
			}
			String DumpDate = DumpTime.length() < 10 ? DumpTime : DumpTime.substring(0, 10);
			if (!DumpDate.matches("\\d{4}-\\d{2}-\\d{2}"))
				return null;
			return new StringBuilder(DumpDate).append("\u0001").append(UniqueId).append("\u0001").append(DomainName).toString();
		}
	}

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

	public static class XTableReducer extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {
		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
			int reqCount = 0;
			for (IntWritable val : values)
				reqCount += val.get();
			String[] sa = key.toString().split("\u0001");
			String row = sa[0] + "_" + sa[1] + "_" + sa[2];
			Put put = new Put(Bytes.toBytes(row));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DumpDate.bytes, Bytes.toBytes(sa[0]));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes, Bytes.toBytes(sa[1]));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes, Bytes.toBytes(sa[2]));
			put.add(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes, Bytes.toBytes(reqCount));
			context.write(null, put);
		}
	}


	@Override
	public void driverCode(Job job, String[] args) throws Exception {
		job.setMapperClass(XMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(IntWritable.class);
		job.setCombinerClass(XReducerCombiner.class);
		// OutputFormatClass is handled in initTableReducerJob() call
		TableMapReduceUtil.initTableReducerJob(job.getConfiguration().get("redgate.table", ""), XTableReducer.class, job);

	}



	public static void main(String[] args) throws Exception {
		int code = ToolRunner.run(getHBaseConfiguration(args.length > 0 ? args[args.length - 1] : ""), new BatchV4(), args);
		System.exit(code);
	}
}
