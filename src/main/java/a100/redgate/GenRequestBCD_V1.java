/*
 * Counts, per user, requests to domains in three intent groups and writes the totals into HBase
 * tables, producing no file output. The mapper reads rows of the input table (optionally limited
 * to a row-key range built from start and end dates). For each row it emits the user id and an
 * "B_C_D" string that holds the request count in the slot of the first intent group whose keyword
 * occurs in the domain name. The reducer sums the three slots per user, writes each nonzero sum to
 * its own request table, and sets 0/1 intent flags in the user-profile table. HBase failures are
 * tallied in a job counter that run reports after the job ends.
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
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class GenRequestBCD_V1 extends Configured implements Tool {
	
	
	/**
	 * Incremented once for each failed HBase write or close seen in the reducer; run reads it
	 * after the job finishes.
	 */
	public static enum COUNTER_DEBUG {
		HBASE_EXP
    };
    
	
	/**
	 * Emits nothing to the job output; all results go to HBase through HTable instances that each
	 * call opens and closes.
	 */
	public static class XReducer extends Reducer<Text, Text, Text, IntWritable> {
		
		private String tab_UserProfile 				= "";
		private String tab_RequestComparison 		= "";
		private String tab_RequestReputation 		= "";
		private String tab_RequestCosmetics 		= "";
		/**
		 * Minimum summed count that marks an intent as 1 in the profile; sums from 1 up to the
		 * threshold minus one mark it as 0.
		 */
		public final static int THRESHOLD_B = 10;
		public final static int THRESHOLD_C = 20;
		public final static int THRESHOLD_D = 20;
		
		
		
		/**
		 * Table names come from the job configuration and default to empty strings when unset.
		 */
		public void setup(Reducer.Context c){
			tab_UserProfile				= c.getConfiguration().get("redgate.table.output.UserProfile", "");
			tab_RequestComparison		= c.getConfiguration().get("redgate.table.output.RequestComparison","");
			tab_RequestReputation		= c.getConfiguration().get("redgate.table.output.RequestReputation","");
			tab_RequestCosmetics		= c.getConfiguration().get("redgate.table.output.RequestCosmetics","");

		}
		

		
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			
			
			
			
			// Slots 0, 1 and 2 hold the comparison, reputation and cosmetics sums, in the same
			// order as the mapper's "B_C_D" value.
			int[] bcdCount = new int[3];
			
			for (Text val : values) 
			{
				// Each value must have three underscore-separated integers, or parseInt or the
				// index will throw and fail the task.
				String[] bcd = val.toString().split("_");
				bcdCount[0] += Integer.parseInt(bcd[0]);
				bcdCount[1] += Integer.parseInt(bcd[1]);
				bcdCount[2] += Integer.parseInt(bcd[2]);
			}
			
			
			
			 // no output to hdfs
			
			byte[] UserId	= Bytes.toBytes(key.toString());
			HTable tableProfile = null;
			
			try {
				
				
				
				
				// A failed write bumps the counter but does not stop the profile update below; a
				// zero sum skips the table entirely.
				if (bcdCount[0]>0)
					if(!this.writeRequestTable(context.getConfiguration(), this.tab_RequestComparison, UserId, bcdCount[0]))
						context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1);
				
				if (bcdCount[1]>0)
					if(!this.writeRequestTable(context.getConfiguration(), this.tab_RequestReputation, UserId, bcdCount[1]))
						context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1);
				
				if (bcdCount[2]>0)
					if(!this.writeRequestTable(context.getConfiguration(), this.tab_RequestCosmetics, UserId, bcdCount[2]))
						context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1);
				
				tableProfile = new HTable(context.getConfiguration(), tab_UserProfile);
				Put put = new Put(UserId);
				// The user id column is always added, so the put is never empty, but
				// gotColumnsToWrite keeps a profile row from being written when all three sums are
				// zero.
				put.add(XTables.UserProfile.intent.bytes,
						XTables.UserProfile.UserID.bytes,
						UserId);
				
				boolean gotColumnsToWrite = false;
				// Example: comparison values "3_0_0" and "8_0_0" sum to 11, which reaches 10 and
				// stores 1; a sum of 5 would store 0.
				if(bcdCount[0] >= THRESHOLD_B){
					put.add(XTables.UserProfile.intent.bytes,
							XTables.UserProfile.Intent_comparison.bytes,
							Bytes.toBytes(1));
					gotColumnsToWrite = true;
				}
				else if(bcdCount[0] > 0){
					put.add(XTables.UserProfile.intent.bytes,
							XTables.UserProfile.Intent_comparison.bytes,
							Bytes.toBytes(0));
					gotColumnsToWrite = true;
				}
				
				// Reputation and cosmetics use threshold 20, so a reputation sum of 19 stores 0
				// and 20 stores 1.
				if(bcdCount[1] >= THRESHOLD_C){
					put.add(XTables.UserProfile.intent.bytes,
							XTables.UserProfile.Intent_reputation.bytes,
							Bytes.toBytes(1));
					gotColumnsToWrite = true;
				}
				else if(bcdCount[1] > 0){
					put.add(XTables.UserProfile.intent.bytes,
							XTables.UserProfile.Intent_reputation.bytes,
							Bytes.toBytes(0));
					gotColumnsToWrite = true;
				}
				
				if(bcdCount[2] >= THRESHOLD_D){
					put.add(XTables.UserProfile.intent.bytes,
							XTables.UserProfile.Intent_cosmetics.bytes,
							Bytes.toBytes(1));
					gotColumnsToWrite = true;
				}
				else if(bcdCount[2] > 0){
					put.add(XTables.UserProfile.intent.bytes,
							XTables.UserProfile.Intent_cosmetics.bytes,
							Bytes.toBytes(0));
					gotColumnsToWrite = true;
				}
				if(gotColumnsToWrite){
					tableProfile.put(put);
				}
				
			} catch (IOException e) {
				context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1);
				e.printStackTrace();
			} finally {
				if (tableProfile != null) {
					try {
						tableProfile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			
		}
		
		/**
		 * Writes the user id and summed count under the summary family, using column names taken
		 * from the RequestComparison schema, into whichever table is named. A failure to open or
		 * put propagates as IOException to reduce; only a failed close returns false.
		 */
		boolean writeRequestTable(Configuration conf, String tabName, byte[] UserId, int count) throws IOException
		{
			HTable table = null;
			try 
			{
				table = new HTable(conf, tabName);
				Put put = new Put(UserId);
				put.add(XTables.RequestComparison.summary.bytes,				//column family
						XTables.RequestComparison.UserID.bytes,				//column
						UserId);
				put.add(XTables.RequestComparison.summary.bytes,				//column family
						XTables.RequestComparison.ReqSum.bytes,				//column
						Bytes.toBytes(count));
				table.put(put);
			}
			finally 
			{
		        try 
		        {
					if (table != null) {
						table.close();					
					}					
				} 
				catch (IOException e) 
		        {
					e.printStackTrace();
					return false;
				}
		     }
			return true;
		}

	}
	
	/**
	 * Adds up integer values per key and writes the total; run does not register it on the job.
	 */
	public static class XReducerCombiner extends Reducer<Text, IntWritable, Text, IntWritable> {

		/**
		 * Reused across calls so each reduce does not allocate a new writable.
		 */
		private final IntWritable totalCount = new IntWritable();

		public void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			
			int reqCount = 0;			
			for (IntWritable val : values) 			{				reqCount += val.get(); 			}
			totalCount.set(reqCount);
			context.write(key, totalCount);
		}
	}
	
	/**
	 * Reads the user id, domain name and request count from the domains family; a missing user id
	 * or domain cell makes the String constructor throw.
	 */
	public static class XTableMapper extends TableMapper<Text, Text> {
		
		private final Text 	text = new Text();
		private final Text	textOutValue = new Text();
		/**
		 * Slots with no match stay "0" so the reducer always gets three parseable numbers.
		 */
		private static final String ZERO = "0";
		
		
		public void map(ImmutableBytesWritable row, Result value, Context context)	throws IOException, InterruptedException {
			
			String UniqueId 	= new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes));
			String DomainName 	= new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes));
			
			// request counts for the three intents; only the first matching intent gets the count
			String B = ZERO;
			String C = ZERO;
			String D = ZERO;
			boolean matched = false;
			// intent comparison
			for(String s : listComparison)			{
				if(DomainName.indexOf(s) != -1) { B = String.valueOf(Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes))); matched = true; break; }
			}
			
			// intent reputation
			if(!matched) {
				for(String s : listReputation)			{
					if(DomainName.indexOf(s) != -1) { C = String.valueOf(Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes))); matched = true; break; }
				}
			}
			
			// intent cosmetics
			if(!matched) {
				for(String s : listCosmetics)			{
					// No flag is set here because no later group follows cosmetics.
					if(DomainName.indexOf(s) != -1) { D = String.valueOf(Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes))); break; }
				}
			}

			// set output key
			text.set(UniqueId);
			// A domain that matches no keyword still emits "0_0_0", which adds nothing to the
			// reducer sums.
			textOutValue.set(B +"_"+ C +"_"+ D);
			context.write(text, textOutValue);
		}
	}	

	/**
	 * Filled once by the static block below and only read by map; each entry is a substring
	 * searched for in domain names.
	 */
	static ArrayList<String> listComparison = new ArrayList<String>();
	static ArrayList<String> listReputation = new ArrayList<String>();
	static ArrayList<String> listCosmetics	= new ArrayList<String>();
	
	static{
		// comparison
		listComparison.add("pingle");		listComparison.add("ezprice");		listComparison.add("findprice");
		// reputation
		listReputation.add("pixnet");
		// cosmetics
		listCosmetics.add("urcosme");		listCosmetics.add("fashsionguide");
	}	

	
	
    public int run(String[] args) throws Exception {
    
        // The job name is derived from the class name, so subclasses get their own name.
        String jobName = "JobName_" + this.getClass().getName();
        Job job = new Job(getConf(), jobName);
        job.setJarByClass(GenRequestBCD_V1.class);
        job.setOutputFormatClass(NullOutputFormat.class);
        
        // dates in yyyy-MM-dd form, e.g. 2013-10-05
        String startDate = job.getConfiguration().get("start_date", "");
        String endDate   = job.getConfiguration().get("end_date", "");
        
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        
        boolean isDateValid = true;
        
        try
        {
        	// An empty, missing or unparseable date throws here, so the scan covers the whole
        	// table instead of a date range.
        	f.parse(startDate);
        	f.parse(endDate);
        }
        catch(Exception e)
        {
        	System.out.println("No date options (no filter). e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 ");
        	isDateValid = false;
        }
        
        Scan scan;
        
        // Row keys must begin with the date text for this range to filter by date; the start row
        // is inclusive and the stop row exclusive, so rows for endDate itself are not read.
        if(isDateValid)
        	scan = new Scan(Bytes.toBytes(startDate), Bytes.toBytes(endDate));
        else
        	scan = new Scan();
        
        scan.setCaching(500);        // 1 is the default in Scan, which will be bad for MapReduce jobs
        scan.setCacheBlocks(false);  // don't set to true for MR jobs
        // An empty table name is passed on unchecked if redgate.table.input is not set.
        String tableName = job.getConfiguration().get("redgate.table.input", "");
        TableMapReduceUtil.initTableMapperJob(	tableName, 			// input HBase table name
        										scan, 				// Scan instance to control CF and attribute selection
        										XTableMapper.class, 	// mapper
        										Text.class, 		// mapper output key
        										Text.class, 		// mapper output value
        										job);
    	// The reducer's declared output types are set here even though NullOutputFormat discards
    	// any output.
    	job.setReducerClass(XReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(IntWritable.class);     
        long startTime = System.currentTimeMillis();
        // Blocks until the job ends and prints progress; a failed job raises an exception before
        // any counter is read.
        boolean b = job.waitForCompletion( true );
        if( !b )
        {
            throw new IOException("error with job!");
        }
        long endTime = System.currentTimeMillis();
        System.out.println("Execution Time: ms -- " + (endTime-startTime));
        // Integer division truncates, so 150000 ms prints 2 minutes.
        System.out.println("Execution Time: minute -- " + (endTime-startTime)/(1000*60));
        
        
        // A nonzero value means at least one HBase write or close failed in some reducer, though
        // the job itself still counts as successful.
        long v = printCounter(job, COUNTER_DEBUG.HBASE_EXP);
        if(v!=0){
        	System.out.println("Something Wrong with HBase");
        }
        
        return 0;
    }
    
    /**
     * Looks up the counter by enum in the finished job's counters, prints its name and value, and
     * returns the value.
     */
    long printCounter(Job job, COUNTER_DEBUG counter) throws Exception {
    	Counter c = job.getCounters().findCounter(counter);
        System.out.println(c.getDisplayName() + ": " + c.getValue());
        return c.getValue();
	}
    
    /**
     * Both branches use client port 2181 and differ only in the ZooKeeper quorum and master
     * address.
     */
    public static Configuration getHBaseConfiguration(boolean onSandbox) {
    	Configuration config = HBaseConfiguration.create();
    	
    	if(onSandbox){		// for the sandbox VM
    		config.set("hbase.zookeeper.property.clientPort", "2181");
        	config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
        	config.set("hbase.master", "127.0.0.1:60000");
    	}
    	else{				// for the cluster
    		config.set("hbase.zookeeper.property.clientPort", "2181");
    		config.set("hbase.zookeeper.quorum", "203.0.113.10");
    		config.set("hbase.master", "203.0.113.10:60000");
    	}
    	return config;
    }

    
    public static void main(String[] args) throws Exception {
    	int exitCode;
    	// The last command-line argument picks the configuration; it is also passed on to
    	// ToolRunner with the rest, and an empty argument array throws here.
    	if((args[args.length-1].trim()).equalsIgnoreCase("sandbox"))
    	{
    		System.out.println("sandbox mode");
    		exitCode = ToolRunner.run(getHBaseConfiguration(true), new GenRequestBCD_V1(), args);
    	}
    	else
    	{
    		System.out.println("cluster mode");
    		exitCode = ToolRunner.run(getHBaseConfiguration(false), new GenRequestBCD_V1(), args);
    	}
        
        System.exit(exitCode);
    }
}
