/*
 * Counts, per user, the requests made to price-comparison domains and stores each user's total and
 * a comparison-intent flag in HBase. XTableMapper scans the input table, keeps only rows whose
 * domain contains one of the strings in the static list, and emits (user, request count).
 * XReducerCombiner pre-sums these on the map side, and XReducer adds them up and writes two Puts
 * itself through HTable, which is why the job can use NullOutputFormat. run() builds the scan from
 * optional start_date/end_date settings and, after the job, reports HBase write failures through
 * the HBASE_EXP counter.
 */
package a100.redgate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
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

public class GenRequestComparisonV3 extends Configured implements Tool {
	public static enum COUNTER_DEBUG {
		HBASE_EXP
	};
	/**
	 * Emits nothing through context.write; each reduce call opens its own HTable handles on the
	 * two table names read in setup and closes them in finally.
	 */
	public static class XReducer extends Reducer<Text, IntWritable, Text, IntWritable> {
		private String tab_RequestComparison = "";
		private String tab_UserProfile = "";
		
		/**
		 * Totals of 10 or more set Intent_comparison to 1, lower totals set it to 0.
		 */
		public static final int THRESHOLD = 10; 
		public void setup(Context context) {
			tab_RequestComparison = context.getConfiguration().get("redgate.table.output.RequestComparison", "");
			tab_UserProfile = context.getConfiguration().get("redgate.table.output.UserProfile", "");
		}
		/**
		 * Values may already be partial sums from the combiner, so adding them again still gives
		 * the full total; e.g. partials 4, 3 and 5 give reqCount 12.
		 */
		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();				
			}
			
			HTable hTable = null;
			HTable hTable2 = null;
			
			try {										
				
				// write the request sum to RequestComparison
				hTable = new HTable(context.getConfiguration(), tab_RequestComparison);
				
				// The user id's UTF-8 bytes are the row key in both tables and are also stored as
				// the UserID value.
				byte[] rowkey = Bytes.toBytes(key.toString());			
						
				Put put = new Put(rowkey);
				put.add(XTables.RequestComparison.summary.bytes,
						XTables.RequestComparison.UserID.bytes,
						rowkey);			
				// Bytes.toBytes(int) stores the total as a 4-byte big-endian value.
				put.add(XTables.RequestComparison.summary.bytes,
						XTables.RequestComparison.ReqSum.bytes,
						Bytes.toBytes(reqCount));
				hTable.put(put);
				
				
				// update to UserProfile
				hTable2 = new HTable(context.getConfiguration(), tab_UserProfile);
				
				Put put2 = new Put(rowkey);
				put2.add(XTables.UserProfile.intent.bytes,
						XTables.UserProfile.UserID.bytes,
						rowkey);
				// With the example total of 12 the flag is 1; a total of 9 would store 0, so every
				// reduced user gets a flag either way.
				if (reqCount >= THRESHOLD)
				{
					// intent_comparison				
					put2.add(XTables.UserProfile.intent.bytes,
							XTables.UserProfile.Intent_comparison.bytes,
							Bytes.toBytes(1));				
				}
				else
				{
					// user is a regular user
					// intent_comparison				
					put2.add(XTables.UserProfile.intent.bytes,
							XTables.UserProfile.Intent_comparison.bytes,
							Bytes.toBytes(0));				
					
				}				
				hTable2.put(put2);	
					
			} 
			catch(IOException e) {
				// A failed open or Put is counted and logged but not rethrown, so the task still
				// succeeds and run() learns of the problem only through this counter.
				context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1);
				e.printStackTrace();
			}	
			
			finally{
				// Each close has its own try, so a failure closing the first table does not skip
				// closing the second.
				try {
					if (hTable != null) 
						hTable.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (hTable2 != null) 
						hTable2.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}	
	}
	
	/**
	 * Output types match the map output, so the reducer can take raw and pre-summed counts alike.
	 */
	public static class XReducerCombiner extends Reducer<Text, IntWritable, Text, IntWritable> {
		private final IntWritable totalCount = new IntWritable();

		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();				
			}
			
			totalCount.set(reqCount);
			context.write(key, totalCount);	
		}	
	}
	
	
	public static class XTableMapper extends TableMapper<Text, IntWritable> {
		private final Text text = new Text();
		private final IntWritable count = new IntWritable();
		
		public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException, InterruptedException {			
			
			// new String decodes with the platform default charset; a missing cell yields null and
			// the constructor throws.
			String UniqueId = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes));
			String DomainName = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes));
			
			// if there is "pingle", "ezprice" or "findprice". e.g., www.pingle.com.tw, www.ezprice.com.tw, www.findprice.com.tw...
			boolean isPingleCluster = false;
			for (String substring : list) 
			{
				if (DomainName.indexOf(substring) != -1) { // there is a pingle cluster domain													
					isPingleCluster = true;
					break;
				}
			}
			
			// Rows matching no string emit nothing, so users with no such traffic get no row in
			// either output table.
			if (isPingleCluster)
			{		
				// Map output keyed by user
				int ReqCount = Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes));			
				text.set(UniqueId);
				count.set(ReqCount);
				context.write(text, count);
			}			
		}
	}
	
	/**
	 * Filled once per JVM by the static initializer below, before any mapper in that JVM can read
	 * it.
	 */
	static ArrayList<String> list;
	static 
	{
		list = new ArrayList<String>();
		list.add("pingle");			
		list.add("ezprice");
		list.add("findprice");				
	}

	public int run(String[] args) throws Exception {	
		
		Job job = new Job(getConf(), "JobName_" + this.getClass().getName());		
		job.setJarByClass(GenRequestComparisonV3.class);
		
		job.setOutputFormatClass(NullOutputFormat.class);
		
		job.setCombinerClass(XReducerCombiner.class);	
				
		// e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 
		String start_date =  job.getConfiguration().get("start_date", "");
		String end_date =  job.getConfiguration().get("end_date", "");		
				
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		boolean bJob = true;
		try {
			// parse("") throws, so leaving either date unset falls back to a full scan; both must
			// parse for the range to be used.
			dateFormatter.parse(start_date);
			dateFormatter.parse(end_date);
		} catch (Exception e) {			
			System.out.println("No date options (no filter). e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 ");
			bJob = false;
		}						
		
		Scan scan;
		
		if (bJob)
		{     
		   // Row keys are compared as byte strings and the stop row is exclusive, so keys
		   // beginning with end_date sort after it and are skipped; the example reads keys
		   // starting 2013-10-05 through 2013-10-07.
		   scan = new Scan(Bytes.toBytes(start_date), Bytes.toBytes(end_date));
		}		
		else
		{
			// create a Scan object with default values, that is, full table scan
	    	scan = new Scan();
		}
		
		// performance optimize
		scan.setCaching(500);	
		// Block caching is off so this one-pass scan does not push frequently read blocks out of
		// the region servers' cache.
		scan.setCacheBlocks(false);
		
		TableMapReduceUtil.initTableMapperJob(			
			job.getConfiguration().get("redgate.table.input", ""), 
			scan,
			XTableMapper.class,
			Text.class,
			IntWritable.class,
			job);
		
		job.setReducerClass(XReducer.class);	
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(IntWritable.class);		

		long queryStartTime = System.currentTimeMillis();
		boolean res = job.waitForCompletion(true);
		// A failed job ends run() with an exception before timings and counters are printed.
		if (!res) throw new IOException("error with job!");	
		
		
		long queryEndTime = System.currentTimeMillis();
		
		// calculate the M/R execution time
		System.out.println("Execution Time: ms -- " + (queryEndTime - queryStartTime));
		// Integer division truncates, e.g. 150000 ms prints 2 minutes.
		System.out.println("Execution Time: minute -- " + (queryEndTime - queryStartTime)/60000);
		
		
		// print counter for HBase
		if (this.printCounter(job, COUNTER_DEBUG.HBASE_EXP) != 0)
		{
			// The warning leaves the exit code unchanged; run() still returns 0.
			System.out.println("Something Wrong with HBase");
		}
			
			
		return 0;		

	}
	
	/**
	 * Looks up the counter in the finished job, prints its display name and value, and returns the
	 * value so the caller can test it.
	 */
	long printCounter(Job job, COUNTER_DEBUG counter) throws Exception{		
		Counter c1 = job.getCounters().findCounter(counter);
		System.out.println(c1.getDisplayName() +": " + c1.getValue());
		return c1.getValue();
			
	}
	
	
	public static void main(String[] args) throws Exception {
		
		Configuration config = HBaseConfiguration.create();
		
		// The last argument selects the cluster; an empty args array throws here.
		String s = args[args.length-1].trim();
		
		if (s.startsWith("zkeeper="))
		{
			// The text after "=" becomes the ZooKeeper quorum, and the master is taken as port
			// 60000 on that same value.
			String zk = s.split("=")[1];
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", zk);
			config.set("hbase.master", zk + ":60000");
			
						
		}
		else
		{
			System.out.println("sandbox mode");
			// For sandbox
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
			config.set("hbase.master", "127.0.0.1:60000");
		}
		
		
		// ToolRunner moves generic options such as -D start_date=... into config before calling
		// run().
		int res = ToolRunner.run(config, new GenRequestComparisonV3(), args);
		System.exit(res);			
    }
	
}
