package a100.redgate;

import java.io.IOException;
import java.text.SimpleDateFormat;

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
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Sums request counts per (user, domain) pair from the input table and writes one row per pair to
 * the output table.
 */
public class GenRequestDomainsSumV1  extends Configured implements Tool {	
	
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
			String UniqueId = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes));
			String DomainName = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes));
			int ReqCount = Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes));
			
			// Rows with an empty user or domain are logged and dropped. A missing cell is null and
			// throws before this check, and so does a ReqCount cell that is not 4 bytes.
			if (UniqueId.equals("") || DomainName.equals(""))
			{	
				System.out.println("row: " + new String(row.get()));
				System.out.println("UniqueId: " + UniqueId);
				System.out.println("DomainName: " + DomainName);
				return;
			}
			
			// Map output with key pair (User, Domain)			
			text.set(UniqueId + "\u0001" + DomainName);			
			count.set(ReqCount);
			context.write(text, count);
		}
	}

	public static class XTableReducer extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {
		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();				
			}
			
			// output			
			// The key is "User^ADomain"; the row key joins the two with "_".
			String sa[] = key.toString().split("\u0001");
			String row = sa[0] + "_" + sa[1];
			
			Put put = new Put(Bytes.toBytes(row));
			
			put.add(XTables.RequestDomainsSum.domains.bytes, 
					XTables.RequestDomainsSum.UserID.bytes, Bytes.toBytes(sa[0]));
			put.add(XTables.RequestDomainsSum.domains.bytes, 
					XTables.RequestDomainsSum.DomainName.bytes, Bytes.toBytes(sa[1]));
			put.add(XTables.RequestDomainsSum.domains.bytes, 
					XTables.RequestDomainsSum.ReqCount.bytes, Bytes.toBytes(reqCount));
			
			// TableOutputFormat takes the row from the Put, so the key is not needed.
			context.write(null, put);

		}
	}
	
	
	public int run(String[] args) throws Exception {		
		
		Job job = new Job(getConf(), "JobName_" + this.getClass().getName());
		job.setJarByClass(GenRequestDomainsSumV1.class);
		
		// initTableReducerJob below replaces this with TableOutputFormat, so the output still goes
		// to HBase.
		job.setOutputFormatClass(NullOutputFormat.class);
		job.setCombinerClass(XReducerCombiner.class);
		
		// e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 
		String start_date =  job.getConfiguration().get("start_date", "");
		String end_date =  job.getConfiguration().get("end_date", "");				
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		boolean bJob = true;
		try {
			dateFormatter.parse(start_date);
			dateFormatter.parse(end_date);
		} catch (Exception e) {			
			System.out.println("No date options (no filter). e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 ");
			bJob = false;
		}
		
		
		Scan scan;
		if (bJob)
		{     
		   // Keys must start with the date; the stop row is exclusive, so the end day itself is
		   // mostly excluded.
		   scan = new Scan(Bytes.toBytes(start_date), Bytes.toBytes(end_date));
		}		
		else
		{
			// create a Scan object with default values, that is, full table scan
	    	scan = new Scan();
		}
		
		
		// performance optimize
		scan.setCaching(500);	
		// Block caching is disabled, because a single full pass would only evict hot blocks from
		// the region server cache.
		scan.setCacheBlocks(false);
		
		TableMapReduceUtil.initTableMapperJob(			
			job.getConfiguration().get("redgate.table.input", ""), 
			scan,
			XTableMapper.class,
			Text.class,
			IntWritable.class,
			job);
			
		
	
		TableMapReduceUtil.initTableReducerJob(
				job.getConfiguration().get("redgate.table.output", ""),
				XTableReducer.class,				
				job); 
					
		long queryStartTime = System.currentTimeMillis();
		boolean res = job.waitForCompletion(true);
		if (!res) throw new IOException("error with job!");
		
		long queryEndTime = System.currentTimeMillis();
		
		// calculate the M/R execution time
		System.out.println("Execution Time: ms -- " + (queryEndTime - queryStartTime));
		System.out.println("Execution Time: minute -- " + (queryEndTime - queryStartTime)/60000);
			
		return 0;
 	  
	}
	
	public static Configuration getHBaseConfiguration( boolean bSandbox)
    {
		Configuration config = HBaseConfiguration.create();
		
   		if (bSandbox)
   		{
   			// For sandbox
   			config.set("hbase.zookeeper.property.clientPort", "2181");
   			config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
   			config.set("hbase.master", "127.0.0.1:60000");
   			   			
   		}
   		else
   		{
   			// For the cluster
   			config.set("hbase.zookeeper.property.clientPort", "2181");
   			config.set("hbase.zookeeper.quorum", "203.0.113.10");
   			config.set("hbase.master", "203.0.113.10:60000");   		
   		}
   		
   		return config;
    }
		
	public static void main(String[] args) throws Exception {
		
		int res = 1;
		
		// Any last argument other than "sandbox" selects cluster mode; an empty args array throws.
		if (args[args.length - 1].trim().equalsIgnoreCase("sandbox")) {
			System.out.println("sandbox mode");
		    res = ToolRunner.run(getHBaseConfiguration(true), new GenRequestDomainsSumV1(), args);
		} else {
			System.out.println("cluster mode");
			res = ToolRunner.run(getHBaseConfiguration(false), new GenRequestDomainsSumV1(), args);
		}
		
		
		System.exit(res);			
    }
}
