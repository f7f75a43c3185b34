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

public class GenRequestBCD_V3  extends Configured implements Tool 
{
	
	public static final String DELIMITER = "\u0001"; // non printable charater: ^A

	public static enum COUNTER_DEBUG {
	    LINE_PARSE_ERROR, HBASE_EXP 
	}


	public static class XReducer extends 
		Reducer<Text, Text, Text, IntWritable> 
	{
	
		private String tab_UserProfile = "";
		private String tab_RequestComparison = "";
		private String tab_RequestReputation = "";
		private String tab_RequestCosmetics = "";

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
	    	
	    	
	    	int [] BCDCount = new int[3];
	    	for (Text val : values) {
	    		String [] BCD = val.toString().split(GenRequestBCD_V3.DELIMITER);

	    	    BCDCount[0] = BCDCount[0] + Integer.parseInt(BCD[0]);
	    	    BCDCount[1] = BCDCount[1] + Integer.parseInt(BCD[1]);
	    	    BCDCount[2] = BCDCount[2] + Integer.parseInt(BCD[2]);
	    	    
	        }
	    	
	    	// write to B , C, D
	        byte [] UserId = Bytes.toBytes(key.toString() );
	    	
			HTable tableProfile = null;
			
		    try {	    	
		    	// [RequestComparison]
		    	if ( BCDCount[0] > 0 &&  
		    		!(writeRequestTable(context.getConfiguration(), tab_RequestComparison, UserId, BCDCount[0])) ) {
		    		context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1);
		    	}
		    	// [RequestReputation]
		    	if ( BCDCount[1] > 0 &&  
		        	!(writeRequestTable(context.getConfiguration(), tab_RequestReputation, UserId, BCDCount[1])) ) {
			    		context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1);
			    	}
		    	// [RequestCosmetics]
		    	if ( BCDCount[2] > 0 &&  
		        	!(writeRequestTable(context.getConfiguration(), tab_RequestCosmetics, UserId, BCDCount[2])) ) {
			    		context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1);
			    	}
		    	
		    	// [UserProfile]  
		        tableProfile = new HTable(context.getConfiguration(), tab_UserProfile);
		    	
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
				context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1);
	            e.printStackTrace();
	        } finally {
	        	try {
	        		if (tableProfile != null)  tableProfile.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }
			

	    }



		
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

	    	    String B = ZERO;
	    	    String C = ZERO;
	    	    String D = ZERO;
	    	    
	    	    
	    	    for (String D3c : listComparison) {
	    	    	if ( DomainName.indexOf(D3c) != -1) {
		    	    	B = String.valueOf(  Bytes.toInt( value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes) ) );
		    	    	text.set(UniqueId);
		    	    	textOutValue.set(B + GenRequestBCD_V3.DELIMITER + C + GenRequestBCD_V3.DELIMITER + D);
		        		context.write(text,  textOutValue);
	        			return;
	    	        }
	    	    }
	    	    
	    	    for (String RP : listReputation) {
	    	    	if ( DomainName.indexOf(RP) != -1) {
		    	    	C = String.valueOf(  Bytes.toInt( value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes) ) );
		    	    	text.set(UniqueId);
		    	    	textOutValue.set(B + GenRequestBCD_V3.DELIMITER + C + GenRequestBCD_V3.DELIMITER + D);
		        		context.write(text,  textOutValue);
	        			return;
	    	        }
	    	    }
	    	    
	    	    for (String CM : listCosmetics) {
	    	    	if ( DomainName.indexOf(CM) != -1) {
		    	    	D = String.valueOf(  Bytes.toInt( value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes) ) );
		    	    	text.set(UniqueId);
		    	    	textOutValue.set(B + GenRequestBCD_V3.DELIMITER + C + GenRequestBCD_V3.DELIMITER + D);
		        		context.write(text,  textOutValue);
	        			return;
	    	        }
	    	    }
	    	    
	    	    // no category matched: emit all zeros
	    	    text.set(UniqueId);
    	    	textOutValue.set(B + GenRequestBCD_V3.DELIMITER + C + GenRequestBCD_V3.DELIMITER + D);
        		context.write(text,  textOutValue);
	           
	       }
	   }


	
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
	public int run(final String[] args) throws Exception {
		
		
	    Job job = new Job(getConf(), "JobName_" + this.getClass().getName() );
	    
	    job.setJarByClass(GenRequestBCD_V3.class);
	    job.setOutputFormatClass(NullOutputFormat.class);
	    
	    //set -D start_date=2013-10-05
	    //set -D end_date=2013-10-08
	    
	    String start_date = job.getConfiguration().get("start_date", "");
	    String end_date = job.getConfiguration().get("end_date", "");
	    
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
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
	    	scan = new Scan(Bytes.toBytes(start_date),Bytes.toBytes(end_date) );	    	
	    } else {
		    scan = new Scan();
	    }
	    
	    scan.setCaching(500);        // 1 is the default in Scan, which will be bad for MapReduce jobs
	    scan.setCacheBlocks(false);  // don't set to true for MR jobs
	    
	    
	    TableMapReduceUtil.initTableMapperJob(
	    						job.getConfiguration().get( "redgate.table.input", "" ), // input HBase table name
	    						scan, // Scan instance to control CF and attribute selection
	    						XTableMapper.class,   // mapper
	    						Text.class,         // mapper output key
	    						Text.class,  // mapper output value
	    						job
	    						);
	                  
	    job.setReducerClass(XReducer.class);    // reducer class
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(IntWritable.class);
	    
	    long startTime = System.currentTimeMillis();
	    
	    boolean b = job.waitForCompletion(true);
	    if (!b) {
	            throw new IOException("error with job!");
	    }
	    
	    long endTime = System.currentTimeMillis();
	    
	    System.out.println("Execution Time: ms -- " + (endTime-startTime) );
	    System.out.println("Execution Time: minute -- " + ((endTime-startTime)/60000) );
	    
	    if (printCounter(job, COUNTER_DEBUG.HBASE_EXP) != 0) {
	    	System.out.println("Something Wrong with HBase");
	    }
	    

	    
	    return 0;
	}
	
	
	long printCounter(Job job, COUNTER_DEBUG exp) throws Exception
	{
	    Counter counter = job.getCounters().findCounter(exp);
		System.out.println(counter.getDisplayName() + ": "
	                    + counter.getValue());
		
		return counter.getValue();
	}
	
	public static void main(String[] args) throws Exception {
			
		Configuration config = HBaseConfiguration.create();
		
		String lastParam = args[args.length-1].trim();
		if (lastParam.startsWith("zkeeper=")) {		
			String zkeeper = lastParam.split("=")[1];
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", zkeeper);
			config.set("hbase.master", zkeeper + ":60000");
		}
		else {
			System.out.println("sandbox mode");
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
			config.set("hbase.master", "127.0.0.1:60000");
		}
		
	    int code = ToolRunner.run(config, new GenRequestBCD_V3(), args);
	    
	    System.exit(code);


	  }
	

}
