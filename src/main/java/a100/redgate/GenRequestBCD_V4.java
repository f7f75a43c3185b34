/*
 * Scans an HBase table of per-user domain request records, sorts each record's domain into one of
 * three categories by keyword, and totals request counts per user and category. XTableMapper emits
 * the user id with a "B_C_D" string in which only the matched category carries the record's
 * ReqCount. XReducer sums these strings, writes each nonzero total to its category table and sets
 * 0/1 intent flags in the user profile table. driverCode wires an optionally date-bounded scan,
 * the mapper and the reducer into the job it is handed; all output goes straight to HBase through
 * HTable puts.
 */
package a100.redgate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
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
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.ToolRunner;

/**
 * driverCode only configures the Job it receives; nothing here creates or submits it.
 */
public class GenRequestBCD_V4  extends BaseMR 
{		
	// mapper output value format: <B>_<C>_<D>


	public static class XReducer extends 
		Reducer<Text, Text, Text, IntWritable> 
	{	
		
		/**
		 * Filled once per reducer task in setup, before any reduce call, from the
		 * redgate.table.output.* keys.
		 */
		private String tab_UserProfile = "";
		private String tab_RequestComparison = "";
		private String tab_RequestReputation = "";
		private String tab_RequestCosmetics = "";

		/**
		 * A category total at or above its threshold sets intent 1, a total from 1 up to threshold
		 * minus 1 sets 0, and a zero total writes no intent column; e.g. a total of 12 gives
		 * comparison 1 but reputation 0, since 12 is below 20.
		 */
		public static final int THRESHOLD_B = 10; // 10 or more
		public static final int THRESHOLD_C = 20;
		public static final int THRESHOLD_D = 20;
		
		public void setup(Context context) {
			tab_UserProfile = context.getConfiguration().get("redgate.table.output.UserProfile", "");
			tab_RequestComparison = context.getConfiguration().get("redgate.table.output.RequestComparison", "");
			tab_RequestReputation = context.getConfiguration().get("redgate.table.output.RequestReputation", "");
			tab_RequestCosmetics = context.getConfiguration().get("redgate.table.output.RequestCosmetics", "");			
		}

		@Override
		public void reduce(final Text key, 
						final Iterable<Text> values, 
						final Context context
						) throws IOException, InterruptedException {
	    	
	    	
	    	// Index 0, 1, 2 hold the comparison, reputation and cosmetics totals; e.g. values
	    	// "5_0_0", "7_0_0" and "0_3_0" sum to [12, 3, 0]. A value without three numeric parts
	    	// throws and fails the task.
	    	int [] BCDCount = new int[3];
	    	for (Text val : values) {
	    		String [] BCD = val.toString().split("_");

	    	    BCDCount[0] = BCDCount[0] + Integer.parseInt(BCD[0]);
	    	    BCDCount[1] = BCDCount[1] + Integer.parseInt(BCD[1]);
	    	    BCDCount[2] = BCDCount[2] + Integer.parseInt(BCD[2]);
	    	    
	        }
	    	
	    	// write to B , C, D
	        byte [] UserId = Bytes.toBytes(key.toString() );
	    	
			HTable tableProfile = null;
			
		    // Each category table gets its own write, and a false result counts as HBASE_EXP; an
		    // IOException from any write skips the remaining writes, including the profile put,
		    // and lands in the catch below.
		    try {	    	
		    	// [RequestComparison]
		    	if ( BCDCount[0] > 0 &&  
		    		!(writeRequestTable(context.getConfiguration(), tab_RequestComparison, UserId, BCDCount[0])) ) {
		    		context.getCounter(BaseMR.COUNTER_DEBUG_BASE.HBASE_EXP).increment(1);
		    	}
		    	// [RequestReputation]
		    	if ( BCDCount[1] > 0 &&  
		        	!(writeRequestTable(context.getConfiguration(), tab_RequestReputation, UserId, BCDCount[1])) ) {
			    		context.getCounter(BaseMR.COUNTER_DEBUG_BASE.HBASE_EXP).increment(1);
			    	}
		    	// [RequestCosmetics]
		    	if ( BCDCount[2] > 0 &&  
		        	!(writeRequestTable(context.getConfiguration(), tab_RequestCosmetics, UserId, BCDCount[2])) ) {
			    		context.getCounter(BaseMR.COUNTER_DEBUG_BASE.HBASE_EXP).increment(1);
			    	}
		    	
		    	// [UserProfile]  
		        tableProfile = new HTable(context.getConfiguration(), tab_UserProfile);
		    	
		    	// The UserID column is always added, so gotColumnsToWrite only records whether an
		    	// intent column joined it; with totals [12, 3, 0] the put gets comparison 1,
		    	// reputation 0 and no cosmetics column.
		    	Put put = new Put(UserId);	
				put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.UserID.bytes, UserId);
			
				boolean gotColumnsToWrite = false;
				if (BCDCount[0] >= THRESHOLD_B) {
					put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_comparison.bytes, Bytes.toBytes(1));
					gotColumnsToWrite = true;
				} else if ( BCDCount[0] > 0 ) {
					put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_comparison.bytes, Bytes.toBytes(0));
					gotColumnsToWrite = true;
				}
				
				if (BCDCount[1] >= THRESHOLD_C) {
					put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_reputation.bytes, Bytes.toBytes(1));
					gotColumnsToWrite = true;
				} else if ( BCDCount[1] > 0 ) {
					put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_reputation.bytes, Bytes.toBytes(0));
					gotColumnsToWrite = true;
				}
				
				if (BCDCount[2] >= THRESHOLD_D) {
					put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_cosmetics.bytes, Bytes.toBytes(1));
					gotColumnsToWrite = true;
				} else if ( BCDCount[2] > 0 ) {
					put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_cosmetics.bytes, Bytes.toBytes(0));
					gotColumnsToWrite = true;
				}

				// write to HBase only if there is at least one column
				if (gotColumnsToWrite == true)
					tableProfile.put(put);	            
			} catch (IOException e) {
				// Counted rather than rethrown, so one user's HBase failure doesn't fail the
				// reduce task.
				context.getCounter(BaseMR.COUNTER_DEBUG_BASE.HBASE_EXP).increment(1);
	            e.printStackTrace();
	        } finally {
	        	// Closing in finally releases the profile table whether the put succeeded, failed
	        	// or was skipped.
	        	try {
	        		if (tableProfile != null)  tableProfile.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }
			

	    }



		
		/**
		 * Writes UserID and ReqSum into the summary family using RequestComparison's column names
		 * for all three category tables, so those tables must share that layout. A failed put
		 * propagates as IOException to reduce; a new HTable is opened per call, so one reduce call
		 * may open up to four tables.
		 */
		boolean writeRequestTable(Configuration conf, String tabName, byte [] UserId, int count) throws IOException
		{
	    	HTable table = null;
	        try {
	        	table = new HTable(conf, tabName);
	        	
	        	Put put = new Put(UserId);
	        	put.add(XTables.RequestComparison.summary.bytes, XTables.RequestComparison.UserID.bytes, UserId);
	        	put.add(XTables.RequestComparison.summary.bytes, XTables.RequestComparison.ReqSum.bytes, Bytes.toBytes(count));
	        	table.put(put);
	        	return true;
	        } finally {
	             // a failed close reports false, even if the put failed
	             try {
	                    if (table != null)  table.close();
	                } catch (IOException e) {
	                  e.printStackTrace();
	                  return false;
	                }
	        }
		}

	    
	}
	
	public static class XTableMapper extends TableMapper<Text, Text> {

	     /**
	      * Reused for every record; both are set before each write.
	      */
	     private final Text text = new Text();
	       private final Text textOutValue = new Text();
		   private static final String ZERO = "0";

	       @Override
	       public void map(final ImmutableBytesWritable row, 
	    		   final Result value, 
	     		   final Context context
	    		   ) throws IOException, InterruptedException {
		
	    	    String UniqueId = new String ( value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes) );
	    	    String DomainName = new String ( value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes) );

	    	    // At most one field of each output is nonzero, and the first matching category
	    	    // wins in the order comparison, reputation, cosmetics; e.g. a domain containing
	    	    // "pixnet" with ReqCount 4 emits "0_4_0", while one also containing "pingle"
	    	    // counts only as comparison.
	    	    String B = ZERO;
	    	    String C = ZERO;
	    	    String D = ZERO;
	    	    
	    	    
	    	    for (String D3c : listComparison) {
	    	    	if ( DomainName.indexOf(D3c) != -1) {
		    	    	// ReqCount is read as a 4-byte int with Bytes.toInt.
		    	    	B = String.valueOf(  Bytes.toInt( value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes) ) );
		    	    	text.set(UniqueId);
		    	    	textOutValue.set(B + "_" + C + "_" + D);
		        		context.write(text,  textOutValue);
	        			return;
	    	        }
	    	    }
	    	    
	    	    for (String RP : listReputation) {
	    	    	if ( DomainName.indexOf(RP) != -1) {
		    	    	C = String.valueOf(  Bytes.toInt( value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes) ) );
		    	    	text.set(UniqueId);
		    	    	textOutValue.set(B + "_" + C + "_" + D);
		        		context.write(text,  textOutValue);
	        			return;
	    	        }
	    	    }
	    	    
	    	    for (String CM : listCosmetics) {
	    	    	if ( DomainName.indexOf(CM) != -1) {
		    	    	D = String.valueOf(  Bytes.toInt( value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes) ) );
		    	    	text.set(UniqueId);
		    	    	textOutValue.set(B + "_" + C + "_" + D);
		        		context.write(text,  textOutValue);
	        			return;
	    	        }
	    	    }
	    	    
	    	    // no category matched: emit all zeros
	    	    text.set(UniqueId);
	    	    // Emitting "0_0_0" still runs reduce for the user, but all-zero totals trigger no
	    	    // category writes and leave the profile put skipped.
	    	    textOutValue.set(B + "_" + C + "_" + D);
	    	    context.write(text,  textOutValue);
	           
	       }
	   }


	/**
	 * Filled once by the static initializer below and matched as case-sensitive substrings through
	 * indexOf.
	 */
	static ArrayList<String> listComparison = new ArrayList<String>();
	static ArrayList<String> listReputation = new ArrayList<String>();
	static ArrayList<String> listCosmetics = new ArrayList<String>();

	
	static {
		
		// COMPARISON
		listComparison.add("pingle");
		listComparison.add("ezprice");
		listComparison.add("findprice");

	    // REPUTATION
		listReputation.add("pixnet");
		
		// COSMETICS
		listCosmetics.add("urcosme");
		listCosmetics.add("fashsionguide");
		
		
		
	}
	
	
	@Override
	public void driverCode(Job job, String[] args) throws Exception {
		

	    // Nothing is written through the job's output, since the reducer puts directly into HBase
	    // tables.
	    job.setOutputFormatClass(NullOutputFormat.class);
	    
	    //set -D start_date=2013-10-05
	    //set -D end_date=2013-10-08
	    
	    String start_date = job.getConfiguration().get("start_date", "");
	    String end_date = job.getConfiguration().get("end_date", "");
	    
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    // Both dates must parse as yyyy-MM-dd; if either is missing (empty default) or malformed,
	    // the scan covers the whole table.
	    boolean DateValid = true;
	    try
	    {
	        sdf.parse(start_date);
	        sdf.parse(end_date);
	    }
	    catch (Exception e)
	    {
	    	System.out.println("No date options (no filter). e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 ");
	        DateValid = false;    
	    }
	    
	    Scan scan;
	    if (DateValid) {
	    	// The date strings become row-key bounds, with the start inclusive and the stop
	    	// exclusive; e.g. 2013-10-05 to 2013-10-08 takes keys from "2013-10-05" up to but not
	    	// including "2013-10-08".
	    	scan = new Scan(Bytes.toBytes(start_date),Bytes.toBytes(end_date) );	    	
	    } else {
		    scan = new Scan();
	    }
	    
	    
	    scan.setCaching(500);        // 1 is the default in Scan, which will be bad for MapReduce jobs
	    scan.setCacheBlocks(false);  // don't set to true for MR jobs
	    	    	    
	    // The input table name comes from redgate.table.input.
	    TableMapReduceUtil.initTableMapperJob(
	    		job.getConfiguration().get( "redgate.table.input" , "" ), // input HBase table name
	    		scan, // Scan instance to control CF and attribute selection
	    		XTableMapper.class,   // mapper
	    		Text.class,         // mapper output key
	    		Text.class,  // mapper output value
	    		job
	    		);
	                  
	    // Key and value classes are declared even though the reducer never calls context.write.
	    job.setReducerClass(XReducer.class);    // reducer class
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(IntWritable.class);

	}

	/**
	 * Unlike the rest of the job, main takes its HBase settings from the last argument alone.
	 */
	public static void main(String[] args) throws Exception {
	
	    
	    // The last argument is passed for HBase configuration; with none, run() prints the usage.
	    int code = ToolRunner.run(getHBaseConfiguration(args.length > 0 ? args[args.length-1] : ""), new GenRequestBCD_V4(), args);
	    
	    // Exits the JVM with ToolRunner's result code.
	    System.exit(code);


	  }
	

}
