package a100.redgate.test;

import a100.redgate.BatchV1;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Re-aggregates an existing per-pair count table into the table named by redgate.table.output,
 * summing Req for each "user_domain" key.
 */
public class MergeV1 extends Configured implements Tool {

	public static class XTableMapper extends TableMapper<Text, IntWritable> {

		private final Text text = new Text();
		private final IntWritable count = new IntWritable();

		@Override
		public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException,
				InterruptedException {

			// The row must hold all three cells; a missing cell gives null, and new String or
			// ByteBuffer.wrap then throws NullPointerException.
			String UniqueId = new String(value.getValue(BatchV1.TablesV1.RequestDomains.CF1,
					BatchV1.TablesV1.RequestDomains.UserID));
			String DomainName = new String(value.getValue(BatchV1.TablesV1.RequestDomains.CF1,
					BatchV1.TablesV1.RequestDomains.DomainName));
			// The value must be exactly the 4-byte int written by Bytes.toBytes(int), or the
			// number read is wrong.
			int Req = ByteBuffer.wrap(value.getValue(BatchV1.TablesV1.RequestDomains.CF1, BatchV1.TablesV1.RequestDomains.Req)).getInt();

			text.set(UniqueId + "\u0001" + DomainName);
			count.set(Req);

			context.write(text, count);
		}
	}

	public static class XTableReducer extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {

		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException,
				InterruptedException {

			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();
			}

			// The key is "UserID^ADomainName"; the row key joins the two with "_".
			String[] sa = key.toString().split("\u0001");
			String row = sa[0] + "_" + sa[1];
			Put put = new Put(Bytes.toBytes(row));
			put.add(BatchV1.TablesV1.RequestDomainsSum.CF1, BatchV1.TablesV1.RequestDomainsSum.UserID, Bytes.toBytes(sa[0]));
			put.add(BatchV1.TablesV1.RequestDomainsSum.CF1, BatchV1.TablesV1.RequestDomainsSum.DomainName, Bytes.toBytes(sa[1]));
			put.add(BatchV1.TablesV1.RequestDomainsSum.CF1, BatchV1.TablesV1.RequestDomainsSum.Req, Bytes.toBytes(reqCount));
			context.write(null, put);
		}
	}

	@Override
	public int run(String[] args) throws Exception {

		Job job = new Job(getConf(), "JobName_" + getClass().getName());
		job.setJarByClass(MergeV1.class);
		
		// setup map
		Scan scan = new Scan();
		// Fetches 500 rows per scanner call and skips the block cache, since a full-table
		// MapReduce scan would otherwise evict data other readers need.
		scan.setCaching(500);
		scan.setCacheBlocks(false);
		// Both table names default to empty, so redgate.table.input and redgate.table.output must
		// be passed, for example with -D.
		String tabName = job.getConfiguration().get("redgate.table.input", "");
		TableMapReduceUtil.initTableMapperJob(tabName, scan, XTableMapper.class, Text.class, IntWritable.class, job);

		// setup reduce
		tabName = job.getConfiguration().get("redgate.table.output", "");
		TableMapReduceUtil.initTableReducerJob(tabName, XTableReducer.class, job);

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

		// check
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

		int exitCode = ToolRunner.run(getHBaseConfiguration(), new MergeV1(), args);
		System.exit(exitCode);
	}

	public static Configuration getHBaseConfiguration() {
		
		Configuration config = HBaseConfiguration.create();
		
		// for VM
		config.set("hbase.zookeeper.property.clientPort", "2181");
		config.set("hbase.zookeeper.quorum", "203.0.113.10");
		config.set("hbase.master", "203.0.113.10:60000");
		
		config.set("hbase.zookeeper.property.clientPort", "2181");
		config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
		config.set("hbase.master", "127.0.0.1:60000");

		return config;
	}

}
