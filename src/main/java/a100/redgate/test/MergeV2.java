package a100.redgate.test;

import a100.redgate.XTables;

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
 * Same merge as MergeV1, but with column names from XTables and a sandbox or cluster choice made
 * on the command line.
 */
public class MergeV2 extends Configured implements Tool {

	public static class XTableMapper extends TableMapper<Text, IntWritable> {

		private final Text text = new Text();
		private final IntWritable count = new IntWritable();

		@Override
		public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException,
				InterruptedException {

			String UniqueId = new String(value.getValue(XTables.RequestDomains.domains.bytes,
					XTables.RequestDomains.UserID.bytes));
			String DomainName = new String(value.getValue(XTables.RequestDomains.domains.bytes,
					XTables.RequestDomains.DomainName.bytes));
			// The ReqCount cell must hold a 4-byte big-endian int; a missing cell throws
			// NullPointerException and stops the task.
			int Req = ByteBuffer.wrap(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes)).getInt();

			text.set(UniqueId + "\u0001" + DomainName);
			count.set(Req);

			context.write(text, count);
		}
	}

	public static class XTableReducer extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {

		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException,
				InterruptedException {

			// The int sum can overflow silently if one pair has more than Integer.MAX_VALUE
			// requests in total.
			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();
			}

			// The key is "UserID^ADomainName"; the row key joins the two with "_".
			String[] sa = key.toString().split("\u0001");
			String row = sa[0] + "_" + sa[1];
			Put put = new Put(Bytes.toBytes(row));
			put.add(XTables.RequestDomainsSum.domains.bytes, XTables.RequestDomainsSum.UserID.bytes, Bytes.toBytes(sa[0]));
			put.add(XTables.RequestDomainsSum.domains.bytes, XTables.RequestDomainsSum.DomainName.bytes, Bytes.toBytes(sa[1]));
			// Overwrites any existing count, so running this again replaces the stored total
			// rather than adding to it.
			put.add(XTables.RequestDomainsSum.domains.bytes, XTables.RequestDomainsSum.ReqCount.bytes, Bytes.toBytes(reqCount));
			context.write(null, put);
		}
	}

	@Override
	public int run(String[] args) throws Exception {

		Job job = new Job(getConf(), "JobName_" + getClass().getName());
		job.setJarByClass(MergeV2.class);
		
		// setup map
		Scan scan = new Scan();
		// 500 rows per scanner round trip, with block caching off for the full scan.
		scan.setCaching(500);
		scan.setCacheBlocks(false);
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

		int exitCode = 0;
		// The last argument picks the mode. An empty args array throws here, and that argument is
		// still passed on to run.
		String mode = args[args.length-1].trim();
		// Anything other than "sandbox", in any case, selects cluster mode.
		if ( mode.equalsIgnoreCase("sandbox") ) {
			System.out.println("sandbox mode");
			exitCode = ToolRunner.run(getHBaseConfiguration(true), new MergeV2(), args);
		}else {
			System.out.println("cluster mode");
			exitCode = ToolRunner.run(getHBaseConfiguration(false), new MergeV2(), args);
		}
		System.exit(exitCode);
	}

	public static Configuration getHBaseConfiguration(boolean onSandbox) {
		
		Configuration config = HBaseConfiguration.create();
		
		if ( onSandbox ) {
			// for sandbox vm			
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
			config.set("hbase.master", "127.0.0.1:60000");
		} else {
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", "203.0.113.10");
			config.set("hbase.master", "203.0.113.10:60000");
		}

		return config;
	}

}
