package a100.redgate.test;

import a100.redgate.XTables;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Merges counts into the output table by incrementing, so repeated runs add to the stored totals
 * instead of replacing them.
 */
public class MergeV3 extends Configured implements Tool {

	/**
	 * Writes to HBase directly, with no context output; the job uses NullOutputFormat for that
	 * reason.
	 */
	public static class XReducer extends Reducer<Text, IntWritable, Text, IntWritable> {

		private String tabName = "";

		public void setup(Context c) {
			// Read once per task in setup, so changing it during a run has no effect.
			tabName = c.getConfiguration().get("redgate.table.output", "");
		}

		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException,
				InterruptedException {

			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();
			}

			String[] sa = key.toString().split("\u0001");
			String row = sa[0] + "_" + sa[1];
			@SuppressWarnings("deprecation")
			HTable table = null;
			try {
				// Opens a new HTable for every key and closes it below, so each reduce call pays
				// the connection setup cost.
				table = new HTable(context.getConfiguration(), tabName);
				
				Put put = new Put(Bytes.toBytes(row));
				put.add(XTables.RequestDomainsSum.domains.bytes, XTables.RequestDomainsSum.UserID.bytes, Bytes.toBytes(sa[0]));
				put.add(XTables.RequestDomainsSum.domains.bytes, XTables.RequestDomainsSum.DomainName.bytes, Bytes.toBytes(sa[1]));
				// The Put and the Increment are separate calls, so a failure between them leaves
				// names without an updated count.
				table.put(put);

				Increment inc = new Increment(Bytes.toBytes(row));
				// Increment stores an 8-byte long, while the mappers here read 4-byte ints, so
				// this column cannot be fed back into XTableMapper.
				inc.addColumn(XTables.RequestDomainsSum.domains.bytes, XTables.RequestDomainsSum.ReqCount.bytes, reqCount);
				table.increment(inc);
			} catch (IOException e) {
				context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1L);
				e.printStackTrace();
			} finally {
				try {
					if (table != null)
						table.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Counts keys processed, including keys whose write failed.
			context.getCounter(COUNTER_DEBUG.COUNTER_FOO).increment(1L);
		}
	}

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
			int Req = ByteBuffer.wrap(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes)).getInt();

			text.set(UniqueId + "\u0001" + DomainName);
			count.set(Req);

			context.write(text, count);
		}
	}

	@Override
	public int run(String[] args) throws Exception {

		Job job = new Job(getConf(), "JobName_" + getClass().getName());
		job.setJarByClass(MergeV3.class);
		
		// setup output
		job.setOutputFormatClass(NullOutputFormat.class);

		// setup map
		Scan scan = new Scan();
		scan.setCaching(500);
		scan.setCacheBlocks(false);
		String tabName = job.getConfiguration().get("redgate.table.input", "");
		TableMapReduceUtil.initTableMapperJob(tabName, scan, XTableMapper.class, Text.class, IntWritable.class, job);

		// setup reduce
		job.setReducerClass(XReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(IntWritable.class);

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
		// The last argument selects sandbox or cluster, and it is still passed through to run.
		String mode = args[args.length-1].trim();
		if ( mode.equalsIgnoreCase("sandbox") ) {
			System.out.println("sandbox mode");
			exitCode = ToolRunner.run(getHBaseConfiguration(true), new MergeV3(), args);
		}else {
			System.out.println("cluster mode");
			exitCode = ToolRunner.run(getHBaseConfiguration(false), new MergeV3(), args);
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
