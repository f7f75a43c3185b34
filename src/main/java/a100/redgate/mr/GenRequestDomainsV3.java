/*
 * Counts requests per user and domain from CSV lines, summed over all days. XMapper turns each
 * valid line into the key "UniqueId_DomainName" with a count of one. XReducerCombiner adds up
 * partial counts on the map side, and XReducer sums them into the job's text output. run takes a
 * comma-separated input list and an output directory, clears the output, runs the job, then prints
 * its time and a counter. HBaseTableBasics holds fixed connection settings and writes one row per
 * key with its count.
 */
package a100.redgate.mr;

import a100.redgate.mr.util.Utils_HDFS;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * MapReuce Program to Analyze Request-Domains.
 */
public class GenRequestDomainsV3 extends Configured implements Tool {
	/**
	 * COUNTER_FOO goes up once per key the reducer handles, so after the job it equals the number
	 * of distinct user and domain pairs.
	 */
	public enum COUNTER_DEBUG { COUNTER_FOO, COUNTER_HBASE_CONNS, HBASE_EXP };
	
	/**
	 * Step 1. XMapper
	 */
	public static class XMapper extends Mapper<Object, Text, Text, IntWritable> {
		private final Text w = new Text();
		private final static IntWritable ONE = new IntWritable( 1 );
		
		public void map( Object key, Text value, Context context ) 
				throws IOException, InterruptedException {
			
			String s = value.toString();

			String keyStr = genKeyStr(s);
			if(keyStr != null) {
				w.set( keyStr );
				context.write( w, ONE );
			}
		}//end-of-map
		
		/**
		 * The key is "UniqueId_DomainName", counted over all days. Lines with fewer than six
		 * fields, or an empty or "null" field, are dropped.
		 */
		String genKeyStr( String row ) {
			// String.split drops trailing empty strings, so "a,u1,d1,x,y," yields five fields and
			// the line is dropped.
			String[] fields = row.split(",");
			if( fields.length < 6 )
				return null;

			String UniqueId = fields[1].trim();
			String DomainName = fields[2].trim();
			String DumpTime = fields[5].trim(); // "2012-10-01 00:59:08.110"
			
			// Only the id is compared to "null" ignoring case, so an id of "NULL" is dropped while
			// a domain of "NULL" is kept.
			if(UniqueId.equals("") || UniqueId.equalsIgnoreCase("null") || 
					DomainName.equals("") || DomainName.equals("null") ||
					DumpTime.equals("") || DumpTime.equals("null"))
				return null;
				
			// The time in field 5 is only checked for presence and does not enter the key, so one
			// user's requests to a domain on different days add up.
			return  new StringBuilder().append(UniqueId).append("_").append(DomainName).toString();
		}
		
	}
	
	public static class XReducer 
		extends Reducer<Text, IntWritable, Text, IntWritable> {
		private final IntWritable totalCount = new IntWritable();
		private HBaseTableBasics hbaseConn = null;
		private String hbaseTabName = "";
		
		/**
		 * Reads the table name from the job property "redgate.table", which ToolRunner's generic
		 * -D option can set; the result is "" when the property is unset.
		 */
		public void setup( Reducer.Context c ) {
			hbaseTabName = c.getConfiguration().get("redgate.table", "");
		}
		
		public void reduce( Text key, Iterable<IntWritable> values, Context context ) 
				throws IOException, InterruptedException {
			int reqCount = 0;
			
			Iterator<IntWritable> it = values.iterator();
			while( it.hasNext() ) {
				reqCount += it.next().get();
			}//end-of-while
			// One IntWritable is reused for every key and set before each write; for example,
			// combiner outputs of 3 and 2 for a key give 5.
			totalCount.set( reqCount );
			
			context.write( key, totalCount );
			
			//-- for HERE --
			context.getCounter( COUNTER_DEBUG.COUNTER_FOO ).increment( 1 );
		}
	}
	
	/**
	 * Combiner
	 * Step 1.2: XReducerCombiner 
	 */
	public static class XReducerCombiner 
		extends Reducer<Text, IntWritable, Text, IntWritable> {
		private final IntWritable totalCount = new IntWritable();

		public void reduce( Text key, Iterable<IntWritable> values, Context context ) 
				throws IOException, InterruptedException {
			int reqCount = 0;
			
			Iterator<IntWritable> it = values.iterator();
			while( it.hasNext() ) {
				reqCount += it.next().get();
			}//end-of-while
			totalCount.set( reqCount );
			
			context.write( key, totalCount );
		}
	}
	
	/**
	 * MapReuce Main 
	 */
	public int run( String [] args ) throws Exception {
		// Exactly two arguments are needed; the first may list several paths joined by commas,
		// such as "a.csv,b.csv".
		if (args.length != 2) {
			System.out.printf( "Usage: %s [generic options] <file1,file2,...> <output dir>\n",
					getClass().getSimpleName() );
			ToolRunner.printGenericCommandUsage( System.out );
			return -1;
		}

		//-- Configulation --
		Job job = new Job( getConf(), "JobName_" + getClass().getName() );
		job.setJarByClass( GenRequestDomainsV3.class );
		
		//-- Step 1: Input and Output --
		String inputPath = args[ 0 ];
		String outputPath = args[ 1 ];
		// addInputPaths splits the comma list and adds each path as a separate input.
		FileInputFormat.addInputPaths( job, inputPath );
		FileOutputFormat.setOutputPath( job, new Path( outputPath ) );

		// if outputPath exists, delete it.
		Utils_HDFS.checkAndDelete( outputPath, job.getConfiguration() );
		
		job.setMapperClass( XMapper.class );
		job.setReducerClass( XReducer.class );
		// The combiner only sums and leaves COUNTER_FOO alone, so the counter reflects reducer
		// calls however often the combiner runs.
		job.setCombinerClass( XReducerCombiner.class );
		
		job.setMapOutputKeyClass( Text.class );
		job.setMapOutputValueClass( IntWritable.class );
		
		job.setOutputKeyClass( Text.class );
		job.setOutputValueClass( IntWritable.class );

		//-- Execute Job --
		long startTime = System.currentTimeMillis();
		
		if( !job.waitForCompletion( true ) )
			throw new IOException( "error with job!" );
		
		long endTime = System.currentTimeMillis();
		System.out.println("Execution Time: ms -- " + ( endTime - startTime ));
		// Integer division rounds down, so 150000 ms prints 2 minutes.
		System.out.println("Execution Time: minute -- " + ( endTime - startTime ) / ( 60 * 1000 ));

		// The return value does not depend on this counter.
		if(printCounter(job, COUNTER_DEBUG.HBASE_EXP)!=0)
			System.out.println("Something Wrong with HBase");
		
		return 0;
	}


	/**
	 * Looks up the enum counter in the finished job, prints its display name and value, and
	 * returns the value so the caller can test it.
	 */
	long printCounter(Job job, COUNTER_DEBUG counter) throws Exception {
		Counter c = job.getCounters().findCounter( counter );
		System.out.println( c.getDisplayName() + ": " + c.getValue() );
		return c.getValue();
	}
	
	
	/**
	 * Main of class.
	 */
	public static void main( String[] args ) throws Exception {
		int exitCode = ToolRunner.run( new GenRequestDomainsV3(), args);
		System.exit( exitCode );
	}

	/**
	 * HBaseTableBasics
	 *
	 */
	public static class HBaseTableBasics {
		Configuration config = null;
		
		public HBaseTableBasics() {
			config = HBaseConfiguration.create();
			
			// These fixed settings replace whatever the classpath HBase configuration held for the
			// same keys.
			config.set("hbase.zookeeper.property.clientPort","2181");
			config.set("hbase.zookeeper.quorum","203.0.113.10");
			config.set("hbase.master", "203.0.113.10:60000");
		}
		
		/**
		 * Returns false after printing the stack trace if checkHBaseAvailable throws anything, and
		 * true otherwise.
		 */
		boolean isHBaseAvailable() {
			try {
				HBaseAdmin.checkHBaseAvailable( config );
			} catch( Exception e ) {
				e.printStackTrace();
				return false;
			}
			
			System.out.println( "HBase is ready..." );
			return true;
		}

		public int writeData( String tabName, String row, int totalCount ) {
			// "u1_d1" gives UserID "u1" and DomainName "d1". A domain with its own "_", such as
			// "u1_my_site", stores only "my", while the row key keeps the whole string. A row with
			// no "_" makes sa[1] throw ArrayIndexOutOfBoundsException, which the IOException catch
			// does not handle.
			String []sa = row.split( "_" );
			
			HTable table = null;
			try {
				table = new HTable( config, tabName );

				Put p = new Put( Bytes.toBytes( row ) );
				p.add( Bytes.toBytes("cf1"), Bytes.toBytes("UserID"), Bytes.toBytes( sa[0] ) );
				p.add( Bytes.toBytes("cf1"), Bytes.toBytes("DomainName"), Bytes.toBytes( sa[1] ) );
				// Bytes.toBytes(int) stores the count as a 4-byte big-endian int.
				p.add( Bytes.toBytes("cf1"), Bytes.toBytes("Req"), Bytes.toBytes( totalCount ) );
				
				table.put( p );
			} catch ( IOException e ) {
				e.printStackTrace();
				return -1;
			} finally {
				try {
					if( table!=null ) table.close();
				} catch ( IOException e ) {
					e.printStackTrace();
					// This return in finally replaces the method's result, so a failed close gives
					// -1 even after a successful put.
					return -1;
				}
			}
			
			return 0;
		}
		
	}
	
}//end-of-class
