package a100.redgate.mr;

import a100.redgate.mr.util.Utils_HDFS;

import java.io.IOException;
import java.text.SimpleDateFormat;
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
public class GenRequestDomains extends Configured implements Tool {
	public enum COUNTER_DEBUG { COUNTER_FOO, HBASE_EXP };
	
	/**
	 * Step 1. WordMapper
	 */
	public static class WordMapper extends Mapper<Object, Text, Text, IntWritable> {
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
		 * Builds the key "UniqueId_DomainName_Date" from one CSV line. It returns null, which
		 * drops the line, when field 1, 2 or 5 is empty or the text "null", or when the line has
		 * fewer than six comma-separated fields.
		 */
		String genKeyStr( String row ) {
			String[] fields = row.split(",");
			if( fields.length < 6 )
				return null;

			String UniqueId = fields[1].trim();
			String DomainName = fields[2].trim();
			String DumpTime = fields[5].trim(); // "2012-10-01 00:59:08.110"
			
			// Only UniqueId is compared to "null" ignoring case; DomainName and DumpTime must be
			// exactly lower-case "null" to be dropped.
			if(UniqueId.equals("") || UniqueId.equalsIgnoreCase("null") || 
					DomainName.equals("") || DomainName.equals("null") ||
					DumpTime.equals("") || DumpTime.equals("null"))
				return null;
				
			String DumpDate = "";
			try {
				// Keeps the date part, e.g. "2012-10-01 00:59:08.110" gives "2012-10-01". A value
				// shorter than 10 chars throws here and the line is dropped.
				DumpDate = DumpTime.substring(0, 10);
			
				SimpleDateFormat simple = new SimpleDateFormat();
				simple.applyPattern("yyyy-MM-dd");
				// The parsed value is discarded; this only rejects dates the pattern cannot read.
				simple.parse( DumpDate ).getTime(); 
			} catch( Exception e ) {
				e.printStackTrace();
				return null;
			}
			
			return  new StringBuilder().append(UniqueId).append("_").append(DomainName).append("_").append(DumpDate).toString();
		}
		
	}
	
	public static class WordReducer 
		extends Reducer<Text, IntWritable, Text, IntWritable> {
		private final IntWritable totalCount = new IntWritable();
		
		/**
		 * Sums the ones per key, e.g. three lines with the same user, domain and day give 3.
		 */
		public void reduce( Text key, Iterable<IntWritable> values, Context context ) 
				throws IOException, InterruptedException {
			int wordCount = 0;
			
			Iterator<IntWritable> it = values.iterator();
			while( it.hasNext() ) {
				wordCount += it.next().get();
			}//end-of-while
			totalCount.set( wordCount );
			
			// The same count goes both to the HDFS output and to HBase.
			context.write( key, totalCount ); // for Debug
			
			//-- for MapReduce TO HBase --
			final String tabName = "RequestDomains";
			// A new HBase configuration and table handle are created for every key.
			HBaseTableBasics hbaseTable = new HBaseTableBasics();
			int status = hbaseTable.writeData( tabName, key.toString(), totalCount.get() );
			// A failed write only raises the counter; the reduce goes on.
			if( status!=0 ) 
				context.getCounter( COUNTER_DEBUG.HBASE_EXP ).increment( 1 );
			
			//-- for HERE --
			context.getCounter( COUNTER_DEBUG.COUNTER_FOO ).increment( 1 );
		}
	}
	
	/**
	 * MapReuce Main 
	 */
	public int run( String [] args ) throws Exception {
		if (args.length != 1 && args.length != 2) {
			System.out.printf( "Usage: %s [generic options] <input dir> <output dir>\n",
					getClass().getSimpleName() );
			ToolRunner.printGenericCommandUsage( System.out );
			return -1;
		}

		//-- Configulation --
		Job job = new Job( getConf(), "JobName_" + getClass().getName() );
		job.setJarByClass( GenRequestDomains.class );
		
		//-- Step 1: Input and Output --
		String inputPath = "";
		String outputPath = "";
		if( args.length == 2 ) {
			inputPath = args[ 0 ];
			outputPath = args[ 1 ];
		} else if( args.length == 1 ) {// ignore suffix ".csv"
			inputPath = args[ 0 ];
			// With one argument, output is the input without the suffix of its last name, e.g.
			// "logs.csv" gives "logs".
			outputPath = args[ 0 ].replaceFirst( "([^/])\\.[^./]*$", "$1" );
			if( outputPath.equals( inputPath ) ) {// no suffix: the output would be the input
				System.out.printf( "Usage: %s [generic options] <input dir> <output dir>\n",
						getClass().getSimpleName() );
				ToolRunner.printGenericCommandUsage( System.out );
				return -1;
			}
		}
		FileInputFormat.setInputPaths( job, new Path( inputPath ) );
		FileOutputFormat.setOutputPath( job, new Path( outputPath ) );

		// if outputPath exists, delete it.
		Utils_HDFS.checkAndDelete( outputPath, job.getConfiguration() );
		
		job.setMapperClass( WordMapper.class );
		job.setReducerClass( WordReducer.class );

		job.setMapOutputKeyClass( Text.class );
		job.setMapOutputValueClass( IntWritable.class );
		
		job.setOutputKeyClass( Text.class );
		job.setOutputValueClass( IntWritable.class );

		//-- Execute Job --
		if( !job.waitForCompletion( true ) )
			throw new IOException( "error with job!" );

		printCounter(job, COUNTER_DEBUG.COUNTER_FOO);
		// HBase failures are only printed.
		if(printCounter(job, COUNTER_DEBUG.HBASE_EXP)!=0)
			System.out.println("Something Wrong with HBase");
		
		return 0;
	}


	long printCounter(Job job, COUNTER_DEBUG counter) throws Exception {
		Counter c = job.getCounters().findCounter( counter );
		System.out.println( c.getDisplayName() + ": " + c.getValue() );
		return c.getValue();
	}
	
	
	/**
	 * Main of class.
	 */
	public static void main( String[] args ) throws Exception {
		int exitCode = ToolRunner.run( new GenRequestDomains(), args);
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
		}
		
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

		/**
		 * Splits row at its first and last "_" into user, domain and date columns, so a domain
		 * keeps its own "_". Fewer than two "_" throws StringIndexOutOfBoundsException, which the
		 * IOException catch does not handle. Returns 0 on success, -1 when the put or close fails.
		 */
		public int writeData( String tabName, String row, int totalCount ) {
			int first = row.indexOf( '_' ), last = row.lastIndexOf( '_' );
			String []sa = { row.substring( 0, first ), row.substring( first + 1, last ), row.substring( last + 1 ) };
			
			HTable table = null;
			try {
				table = new HTable( config, tabName );

				Put p = new Put( Bytes.toBytes( row ) );
				p.add( Bytes.toBytes("cf1"), Bytes.toBytes("UserID"), Bytes.toBytes( sa[0] ) );
				p.add( Bytes.toBytes("cf1"), Bytes.toBytes("DomainName"), Bytes.toBytes( sa[1] ) );
				p.add( Bytes.toBytes("cf1"), Bytes.toBytes("DumpDate"), Bytes.toBytes( sa[2] ) );
				// The count is stored as a 4-byte int.
				p.add( Bytes.toBytes("cf1"), Bytes.toBytes("ReqCount"), Bytes.toBytes( totalCount ) );
				
				table.put( p );
			} catch ( IOException e ) {
				e.printStackTrace();
				return -1;
			} finally {
				try {
					if( table!=null ) table.close();
				} catch ( IOException e ) {
					e.printStackTrace();
					return -1;
				}
			}
			
			return 0;
		}
		
	}
	
}//end-of-class
