/*
 * Builds per-user intent flags from an HBase table of domain request records in one MapReduce
 * pass. The mapper checks each row's domain name for substrings from the three static keyword
 * lists. It emits an underscore-joined triple, keyed by user ID, that carries the row's request
 * count in the slot of the first matching category. The reducer sums the triples per user, writes
 * each non-zero category total to that category's request table, and sets profile flags for totals
 * that reach per-category thresholds. driverCode wires the scan, mapper and reducer, and the
 * reducer writes straight to HBase.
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

public class GenRequestBCD_V5 extends BaseMR {
	
	/**
	 * Emits exactly one (userId, "B_C_D") pair per input row, with at most one slot non-zero.
	 */
	public static class XTableMapper extends TableMapper<Text ,Text> {
		
		private final Text text = new Text();
		private final Text textOutValue = new Text();		
		private static final String ZERO = "0";
		
		@Override
		public void map(ImmutableBytesWritable row, Result value,
				Context context) throws IOException, InterruptedException {

			String UniqueId = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes));
			String DomainName =  new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes));			
			String B = ZERO;
			String C = ZERO;
			String D = ZERO;			
			// The lists are checked in this order and the first hit returns, so a domain matching
			// keywords from several lists counts only toward the earliest category; a name
			// containing both a comparison and a cosmetics keyword yields "n_0_0".
			for(String s : listComparison){
				if(DomainName.indexOf(s) != -1) {
					// ReqCount is stored as a 4-byte int, so Bytes.toInt decodes it before it is
					// turned into text.
					B = String.valueOf(Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes)));
					text.set(UniqueId);
					textOutValue.set(B+"_"+C+"_"+D);
					context.write(text, textOutValue);
					return;
				} 
			}
			for(String s : listReputation){
				if(DomainName.indexOf(s) != -1) {
					C = String.valueOf(Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes)));
					text.set(UniqueId);
					textOutValue.set(B+"_"+C+"_"+D);
					context.write(text, textOutValue);
					return;
				} 
			}
			for(String s : listCosmetics){
				if(DomainName.indexOf(s) != -1) {
					D = String.valueOf(Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes)));
					text.set(UniqueId);
					textOutValue.set(B+"_"+C+"_"+D);
					context.write(text, textOutValue);
					return;
				} 
			}
			// Rows matching no keyword still emit "0_0_0"; such a user reaches the reducer but
			// gets no table writes if all totals stay zero.
			text.set(UniqueId);
			textOutValue.set(B+"_"+C+"_"+D);
			context.write(text, textOutValue);
		}
		
	}

	/**
	 * Writes to four HBase tables itself and never emits through the context.
	 */
	public static class XReducer extends Reducer<Text, Text, Text, IntWritable> {
		
		private String tab_UserProfile = "";
		private String tab_RequestComparison = "";
		private String tab_RequestReputation = "";
		private String tab_RequestCosmetics = "";

		/**
		 * Totals must reach these values, inclusive, before the matching profile flag is set.
		 */
		public static final int THRESHOLD_B = 10;
		public static final int THRESHOLD_C = 20;
		public static final int THRESHOLD_D = 20;

		@Override
		public void setup(Context c) {
			tab_UserProfile = c.getConfiguration().get("redgate.table.output.UserProfile", "");
			tab_RequestComparison = c.getConfiguration().get("redgate.table.output.RequestComparison", "");
			tab_RequestReputation = c.getConfiguration().get("redgate.table.output.RequestReputation", "");
			tab_RequestCosmetics = c.getConfiguration().get("redgate.table.output.RequestCosmetics", "");
	    }
		
		@Override
		public void reduce(Text key, Iterable<Text> values, Context context)
		throws IOException, InterruptedException {
			
			// Slots follow the mapper: 0 comparison, 1 reputation, 2 cosmetics. For example,
			// values "5_0_0", "7_0_0" and "0_0_25" sum to {12, 0, 25}.
			int [] bcdCount = new int[3];
			for (Text val : values) {
				String[] bcd = val.toString().split("_");
				bcdCount[0] += Integer.parseInt(bcd[0]);
				bcdCount[1] += Integer.parseInt(bcd[1]);
				bcdCount[2] += Integer.parseInt(bcd[2]);
			}
			
			byte [] UserId = Bytes.toBytes(key.toString());
			HTable tableProfile = null;
			try{
				
				// Only positive totals get a request-table row. A failed close returns false and
				// is counted, while an exception from the open or put jumps to the catch and skips
				// the remaining writes for this user.
				if(bcdCount[0] > 0) {
					if (!writeRequestTable(context.getConfiguration(), tab_RequestComparison ,UserId, bcdCount[0])) {
						context.getCounter(COUNTER_DEBUG_BASE.HBASE_EXP).increment(1);
					}
				}
				
				if(bcdCount[1] > 0) {
					if (!writeRequestTable(context.getConfiguration(), tab_RequestReputation ,UserId, bcdCount[1])) {
						context.getCounter(COUNTER_DEBUG_BASE.HBASE_EXP).increment(1);
					}
				}
				
				if(bcdCount[2] > 0) {
					if (!writeRequestTable(context.getConfiguration(), tab_RequestCosmetics ,UserId, bcdCount[2])) {
						context.getCounter(COUNTER_DEBUG_BASE.HBASE_EXP).increment(1);
					}
				}
				
				// With totals {12, 0, 25}, comparison (12 >= 10) and cosmetics (25 >= 20) get 1
				// and reputation gets no column; the put is sent only if at least one flag was
				// added.
				tableProfile = new HTable(context.getConfiguration(), tab_UserProfile);
				Put put = new Put(UserId);
				put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.UserID.bytes, UserId);
   				boolean gotColumnsToWrite = false;
				if (bcdCount[0] >= THRESHOLD_B) {
   					put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_comparison.bytes, Bytes.toBytes(1));
   					gotColumnsToWrite = true;
   				}
				if (bcdCount[1] >= THRESHOLD_C) {
   					put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_reputation.bytes, Bytes.toBytes(1));
   					gotColumnsToWrite = true;
   				}
				if (bcdCount[2] >= THRESHOLD_D) {
   					put.add(XTables.UserProfile.intent.bytes, XTables.UserProfile.Intent_cosmetics.bytes, Bytes.toBytes(1));
   					gotColumnsToWrite = true;
   				}

				if (gotColumnsToWrite) {
   					tableProfile.put(put);
   				}
				
			} catch (IOException e){
				// The failure is counted and the task moves on to the next key instead of failing.
				context.getCounter(COUNTER_DEBUG_BASE.HBASE_EXP).increment(1);
				e.printStackTrace();
			} finally {
				try {
					if (tableProfile != null)
						tableProfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Opens the named table on each call and writes the user ID and total under the summary
		 * family, using the RequestComparison column names for all three tables. Returns false
		 * only when close fails, and any exception from the open or put propagates.
		 */
		boolean writeRequestTable(Configuration conf ,String tabName, byte [] UserId , int count) throws IOException {
			HTable table = null;
			try {
				table = new HTable(conf, tabName);
				Put put = new Put(UserId);
				put.add(XTables.RequestComparison.summary.bytes, XTables.RequestComparison.UserID.bytes, UserId); 
				put.add(XTables.RequestComparison.summary.bytes, XTables.RequestComparison.ReqSum.bytes, Bytes.toBytes(count));
				table.put(put);
			} finally {
				try {
					if (table != null)
						table.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Substring keywords that are filled once in the static block and read by the mapper.
	 */
	static  ArrayList<String> listComparison = new ArrayList<String>();
	static  ArrayList<String> listReputation = new ArrayList<String>();
	static  ArrayList<String> listCosmetics = new ArrayList<String>();
	
	static {
		listComparison.add("pingle");
		listComparison.add("ezprice");
		listComparison.add("findprice");
		listReputation.add("pixnet");
		listCosmetics.add("urcosme");
		listCosmetics.add("fashsionguide");
	}
	
	@Override
	public void driverCode(Job job, String[] args) throws Exception {
		
		job.setOutputFormatClass(NullOutputFormat.class);
		
		String startDate = job.getConfiguration().get("start_date", "");
		String endDate = job.getConfiguration().get("end_date", "");
		Boolean isDateValid = true;

		// Parsing only validates the two options; if either is missing or unparsable, the whole
		// table is scanned.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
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
			// The stop row is exclusive, so rows whose keys sort at or after endDate are not read.
			scan = new Scan(Bytes.toBytes(startDate), Bytes.toBytes(endDate)); // start and stop rows			
		}
		// Fetches 500 rows per scanner round trip and keeps this full pass out of the block cache.
		scan.setCaching(500);
		scan.setCacheBlocks(false);
		
		TableMapReduceUtil.initTableMapperJob(job.getConfiguration().get("redgate.table.input" , ""), scan,
				XTableMapper.class, Text.class, Text.class, job);
	
		job.setReducerClass(XReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(IntWritable.class);
		
	}
	
	public static void main(String[] args) throws Exception {
		
		// The last argument is passed to the configuration helper; with none, run() prints the
		// usage.
		int code = ToolRunner.run(getHBaseConfiguration(args.length > 0 ? args[args.length-1] : ""), new GenRequestBCD_V5(), args);
		System.exit(code);
	}
	

}
