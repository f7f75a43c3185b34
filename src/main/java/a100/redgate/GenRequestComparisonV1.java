/*
 * Computes per-user totals of requests to domains matching a keyword list, reading from an HBase
 * table in one MapReduce job. The mapper emits (user ID, request count) only for matching rows,
 * and the combiner pre-sums counts per user on the map side. The reducer sums again, then writes
 * the total to the RequestComparison table and a 0 or 1 flag to the UserProfile table. run
 * configures the job, blocks until it finishes and reports timing and the HBase error counter,
 * while main picks cluster settings from the last argument.
 */
package a100.redgate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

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
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class GenRequestComparisonV1 extends Configured implements Tool {

	/**
	 * Incremented by reducers on HBase write failures and read by run after the job completes.
	 */
	public enum COUNTER_DEBUG {
		HBASE_EXP
	}

	public static class XTableMapper extends TableMapper<Text, IntWritable> {
		
		private final Text text = new Text();
		private final IntWritable count = new IntWritable();		
		@Override
		public void map(ImmutableBytesWritable row, Result value,
				Context context) throws IOException, InterruptedException {

			String UniqueId = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes));
			String DomainName =  new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes));			
			
			boolean valid = false;
			// Any keyword anywhere in the domain name qualifies. Rows with no match emit nothing,
			// so a user with no matching requests never reaches the reducer and gets no rows in
			// either table.
			for(String s : list){
				if(DomainName.indexOf(s) != -1) {
					valid = true;
					break;
				} 
			}
			if(valid){
				int ReqCount = Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes));
				text.set(UniqueId);  
				count.set(ReqCount); 				
				context.write(text, count); 
			}
		}
	}

	public static class XReducer extends Reducer<Text, IntWritable, Text, IntWritable> {
		
		private String tab_RequestComparison = "";
		private String tab_UserProfile = "";
		/**
		 * Totals of 10 or more write flag 1, and lower totals write 0.
		 */
		public static final int THRESHOLD = 10;
		
		@Override
		public void setup(Context c) {
			tab_RequestComparison = c.getConfiguration().get("redgate.table.output.RequestComparison", "");
			tab_UserProfile = c.getConfiguration().get("redgate.table.output.UserProfile", "");
	    }
		
		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context)
		throws IOException, InterruptedException {
			
			// sum of access count
			int reqCount = 0;
			// Values may already be partial sums from the combiner; combiner outputs 4 and 7 give
			// 11, which meets THRESHOLD.
			for (Iterator<IntWritable> it = values.iterator(); it.hasNext(); ) {
				IntWritable val = it.next();
				reqCount = reqCount + val.get();
			}
			
			// write new info into RequestComparison and UserProfile tables
			HTable tableReq = null;
			HTable tableIntent = null;
			try{	
				
				// Both tables are opened per key, and the request total is always written for
				// every user that reaches the reducer.
				tableReq = new HTable(context.getConfiguration(), tab_RequestComparison);
				byte[] _key = Bytes.toBytes(key.toString());
				Put put = new Put(_key);
				put.add(XTables.RequestComparison.summary.bytes, XTables.RequestComparison.UserID.bytes, _key); // family, column, value
				put.add(XTables.RequestComparison.summary.bytes, XTables.RequestComparison.ReqSum.bytes, Bytes.toBytes(reqCount));
				tableReq.put(put);
				
				tableIntent = new HTable(context.getConfiguration(), tab_UserProfile);
				Put p = new Put(_key);
				p.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.UserID.bytes, _key);
				// The flag column is written in both branches, so an existing 1 is overwritten
				// with 0 when the new total is below the threshold.
				if (reqCount >= THRESHOLD) {
					p.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_comparison.bytes, Bytes.toBytes(1));
				} else {
					p.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_comparison.bytes, Bytes.toBytes(0));
				}
				tableIntent.put(p);
				
			} catch (IOException e){
				// The failure is counted and the key's remaining writes are skipped instead of
				// failing the task.
				context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1);
				e.printStackTrace();
			} finally {
				try {
					if (tableReq != null)
						tableReq.close();
					if (tableIntent != null)
						tableIntent.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}//reduce()
	}// XReducer
	
	/**
	 * Summing is associative, so pre-summing within each map task leaves the reducer's totals
	 * unchanged while shrinking the shuffle.
	 */
	public static class XReducerCombiner extends Reducer<Text, IntWritable, Text, IntWritable> {

		private final IntWritable totalCount = new IntWritable();
	
		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context)
		throws IOException, InterruptedException {
			
			// sum of access count, same domains and same user
			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();
			}
			totalCount.set(reqCount);

			// <key,value> = <UserID,  access  count for each HostName combine and sum>
			context.write(key, totalCount);
			
		}//reduce()
	}// XReducerCombiner
	
	static  ArrayList<String> list = new ArrayList<String>();
	static {
		list.add("pingle");
		list.add("ezprice");
		list.add("findprice");
	}

	public int run(String[] args) throws Exception {

		Job job = new Job(getConf() , "JobName_" + this.getClass().getName());
		job.setJarByClass(GenRequestComparisonV1.class);
		// The reducer writes to HBase directly, so the job produces no output files.
		job.setOutputFormatClass(NullOutputFormat.class);
		job.setCombinerClass(XReducerCombiner.class);

		String startDate = job.getConfiguration().get("start_date", "");
		String endDate = job.getConfiguration().get("end_date", "");
		Boolean isDateValid = true;

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		// Parsing only validates the options; if either is missing or unparsable, the whole table
		// is scanned.
		try{
			dateFormatter.parse(startDate);
			dateFormatter.parse(endDate);
		}catch (Exception e) {
			System.out.println("No date options (no filter). e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 ");
			isDateValid = false;
		}
		Scan scan ;
		if (!isDateValid) {			
			scan = new Scan();
		} else {
			// The stop row is exclusive, so rows whose keys sort at or after endDate are excluded.
			scan = new Scan(Bytes.toBytes(startDate), Bytes.toBytes(endDate)); // start and stop rows			
		}
		scan.setCaching(500);
		scan.setCacheBlocks(false);
		
		TableMapReduceUtil.initTableMapperJob(
				job.getConfiguration().get("redgate.table.input" , ""), // input table 
				scan, 
				XTableMapper.class, 
				Text.class, 
				IntWritable.class, 
				job
				);
	
		job.setReducerClass(XReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(IntWritable.class);
		
		long startTime = System.currentTimeMillis();
		// Blocks and prints progress; a failed job surfaces as an IOException rather than a
		// non-zero return code.
		boolean succeeded = job.waitForCompletion(true);
		if (!succeeded) {
			throw new IOException("error with job!");
		}
		long endTime = System.currentTimeMillis();
		
		System.out.println("Execution Time: ms -- " +(endTime-startTime));
		// Integer division truncates, so 150000 ms prints as 2 minutes.
		System.out.println("Execution Time: minute -- " +(endTime-startTime) / ( 60 * 1000) );
		
		// A non-zero count means some reducer writes failed even though the job succeeded, and the
		// return code is still 0.
		if (printCounter(job, COUNTER_DEBUG.HBASE_EXP) != 0){
			System.out.println("Something Wrong with HBase");
		}
		
		return 0;
	}

	/**
	 * Looks up the counter from the finished job, prints its display name and value, and returns
	 * the value.
	 */
	long printCounter(Job job, COUNTER_DEBUG s) throws Exception{
		Counter c = job.getCounters().findCounter(s);
		System.out.println(c.getDisplayName() + ": " + c.getValue());
		return c.getValue();
	}
	
	/**
	 * Both branches set client port 2181 and differ only in the ZooKeeper quorum and master
	 * address.
	 */
	public static Configuration getHBaseConfiguration(boolean onSandbox) {
		Configuration config = HBaseConfiguration.create();
		if( onSandbox ) {
			config.set("hbase.zookeeper.property.clientPort","2181");
			config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
			config.set("hbase.master", "127.0.0.1:60000");
		} else {
			config.set("hbase.zookeeper.property.clientPort","2181");
			config.set("hbase.zookeeper.quorum", "203.0.113.10");
			config.set("hbase.master", "203.0.113.10:60000");
		}
		return config;
	}

	
	public static void main(String[] args) throws Exception {
		
		int code;
		// Trimmed and compared case-insensitively, the last argument chooses the environment; at
		// least one argument is required, and all arguments still go to ToolRunner.
		if (args[args.length-1].trim().equalsIgnoreCase("sandbox")) {
			System.out.println("sandbox mode");
			code = ToolRunner.run(getHBaseConfiguration(true), new GenRequestComparisonV1(), args);
		} else {
			System.out.println("cluster mode");
			code = 	ToolRunner.run(getHBaseConfiguration(false), new GenRequestComparisonV1(), args);
		}
		System.exit(code);
	}
}
