/*
 * Runs the same per-user count of price-comparison requests, but as a driver: the mapper keeps
 * rows whose domain contains one of the listed strings and emits (user, request count), the
 * combiner pre-sums, and the reducer writes each user's total and a 0/1 comparison flag to two
 * HBase tables directly through HTable. driverCode configures a Job it is handed rather than
 * creating one, choosing a date-bounded or full scan from start_date/end_date. HBase write
 * failures are counted in COUNTER_DEBUG_BASE.HBASE_EXP instead of failing the task.
 */
package a100.redgate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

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
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.ToolRunner;

public class GenRequestComparisonV4 extends BaseMR  {
	
	/**
	 * Nothing is written through the context; two HTable handles are opened for every key and
	 * closed in finally.
	 */
	public static class XReducer extends Reducer<Text, IntWritable, Text, IntWritable> {
		private String tab_RequestComparison = "";
		private String tab_UserProfile = "";
		
		/**
		 * A total of 10 sets Intent_comparison to 1, a total of 9 sets it to 0.
		 */
		public static final int THRESHOLD = 10; 
		public void setup(Context context) {
			tab_RequestComparison = context.getConfiguration().get("redgate.table.output.RequestComparison", "");
			tab_UserProfile = context.getConfiguration().get("redgate.table.output.UserProfile", "");
		}
		/**
		 * Values may be partial sums from the combiner; adding them again gives the full total,
		 * e.g. 6 and 4 give 10.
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
				
				// Row key in both tables is the user id's UTF-8 bytes, and the same bytes are
				// stored as UserID.
				byte[] rowkey = Bytes.toBytes(key.toString());			
						
				Put put = new Put(rowkey);
				put.add(XTables.RequestComparison.summary.bytes,
						XTables.RequestComparison.UserID.bytes,
						rowkey);			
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
				// Failures are counted and logged, not rethrown, so one failing user does not fail
				// the task.
				context.getCounter(COUNTER_DEBUG_BASE.HBASE_EXP).increment(1);
				e.printStackTrace();
			}	
			
			finally{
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
	 * Because addition is associative, the reducer's total is the same whether or not this
	 * combiner runs.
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
			
			// A missing cell gives null and the String constructor throws, failing the map task.
			String UniqueId = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes));
			String DomainName = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes));
			
			// if there is "pingle", "ezprice" or "findprice". e.g., www.pingle.com.tw, www.ezprice.com.tw, www.findprice.com.tw...
			boolean isPingleCluster = false;
			for (String substring : list) 
			{
				// Case-sensitive substring test; the first matching string ends the loop.
				if (DomainName.indexOf(substring) != -1) { // there is a pingle cluster domain													
					isPingleCluster = true;
					break;
				}
			}
			
			// ReqCount is read only for matching rows, so non-matching rows never need that cell.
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
	 * Filled once per JVM by the static initializer, before any map call can read it.
	 */
	static ArrayList<String> list;
	static 
	{
		list = new ArrayList<String>();
		list.add("pingle");			
		list.add("ezprice");
		list.add("findprice");				
	}

	@Override
	public void driverCode(Job job, String[] args) throws Exception {
		
		
		// The reducer writes through HTable itself, so the job needs no output files.
		job.setOutputFormatClass(NullOutputFormat.class);
		
		job.setCombinerClass(XReducerCombiner.class);	
				
		// e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 
		String start_date =  job.getConfiguration().get("start_date", "");
		String end_date =  job.getConfiguration().get("end_date", "");		
				
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		boolean bJob = true;
		try {
			// Both dates must parse as yyyy-MM-dd; the empty default makes parse throw, which
			// selects a full scan.
			dateFormatter.parse(start_date);
			dateFormatter.parse(end_date);
		} catch (Exception e) {			
			System.out.println("No date options (no filter). e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 ");
			bJob = false;
		}						
		
		Scan scan;
		
		if (bJob)
		{     
		   // The stop row is exclusive, so with the example dates only keys starting 2013-10-05
		   // through 2013-10-07 are read.
		   scan = new Scan(Bytes.toBytes(start_date), Bytes.toBytes(end_date));
		}		
		else
		{
			// create a Scan object with default values, that is, full table scan
	    	scan = new Scan();
		}
		
		// performance optimize
		scan.setCaching(500);	
		// Without block caching, the single pass does not evict frequently read blocks from the
		// region servers' cache.
		scan.setCacheBlocks(false);
		
		// Input table name comes from redgate.table.input; the Text/IntWritable map output types
		// must match the combiner and reducer input.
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
		
	}
	
				
	public static void main(String[] args) throws Exception {
		
		// The last argument picks the HBase configuration; with none, run() prints the usage.
		int res = ToolRunner.run(getHBaseConfiguration(args.length > 0 ? args[args.length-1] : ""), new GenRequestComparisonV4(), args);
		System.exit(res);			
    }
	
}
