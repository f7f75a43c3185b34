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
public class GenRequestDomainsV2 extends Configured implements Tool {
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
		 * The key has no date, so counts are per user and domain over all days.
		 */
		String genKeyStr( String row ) {
			String[] fields = row.split(",");
			if( fields.length < 6 )
				return null;

			String UniqueId = fields[1].trim();
			String DomainName = fields[2].trim();
			String DumpTime = fields[5].trim(); // "2012-10-01 00:59:08.110"
			
			if(UniqueId.equals("") || UniqueId.equalsIgnoreCase("null") || 
					DomainName.equals("") || DomainName.equals("null") ||
					DumpTime.equals("") || DumpTime.equals("null"))
				return null;
				
			return  new StringBuilder().append(UniqueId).append("\u0001").append(DomainName).toString();
		}
		
	}
	
	public static class XReducer 
		extends Reducer<Text, IntWritable, Text, IntWritable> {
		/**
		 * One HBase object per reducer instance, made on the first key and reused for the rest;
		 * COUNTER_HBASE_CONNS counts how many were made.
		 */
		HBaseTableBasics hbaseConn = null;
		
		public void reduce( Text key, Iterable<IntWritable> values, Context context ) 
				throws IOException, InterruptedException {
			int wordCount = 0;
			
			Iterator<IntWritable> it = values.iterator();
			while( it.hasNext() ) {
				wordCount += it.next().get();
			}//end-of-while
			
			//-- for MapReduce TO HBase --
			//-- Table of HBase --
			if(hbaseConn==null) {
				hbaseConn = new HBaseTableBasics();
				// ToolRunner's generic -D hbase.zookeeper.quorum=HOST takes the place of the fixed address.
				String quorum = context.getConfiguration().get( "hbase.zookeeper.quorum" );
				if( quorum!=null ) hbaseConn.config.set( "hbase.zookeeper.quorum", quorum );
				context.getCounter( COUNTER_DEBUG.COUNTER_HBASE_CONNS ).increment( 1 );
			}
			final String tabName = "RequestDomainsV2";
			// This reducer writes nothing to the job output, so the output dir gets no records;
			// HBase is the only result.
			int status = hbaseConn.writeData( tabName, key.toString(), wordCount );
			if( status!=0 ) 
				context.getCounter( COUNTER_DEBUG.HBASE_EXP ).increment( 1 );
			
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
		/**
		 * Input and output types match, so the framework may run this zero or more times; summing
		 * partial counts gives the same total either way.
		 */
		private final IntWritable totalCount = new IntWritable();
		
		public void reduce( Text key, Iterable<IntWritable> values, Context context ) 
				throws IOException, InterruptedException {
			int wordCount = 0;
			
			Iterator<IntWritable> it = values.iterator();
			while( it.hasNext() ) {
				wordCount += it.next().get();
			}//end-of-while
			totalCount.set( wordCount );
			
			context.write( key, totalCount );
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
		job.setJarByClass( GenRequestDomainsV2.class );
		
		//-- Step 1: Input and Output --
		String inputPath = "";
		String outputPath = "";
		if( args.length == 2 ) {
			inputPath = args[ 0 ];
			outputPath = args[ 1 ];
		} else if( args.length == 1 ) {// ignore suffix ".csv"
			inputPath = args[ 0 ];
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
		
		job.setMapperClass( XMapper.class );
		job.setReducerClass( XReducer.class );
		// The combiner adds up the ones on the map side before the shuffle, e.g. 5 lines with one
		// key send one value of 5.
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
		System.out.println("Execution Time: minute -- " + ( endTime - startTime ) / ( 60 * 1000 ));

		printCounter(job, COUNTER_DEBUG.COUNTER_FOO);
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
		int exitCode = ToolRunner.run( new GenRequestDomainsV2(), args);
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
			
			// These fixed connection settings replace the values read from the classpath
			// configuration.
			config.set("hbase.zookeeper.property.clientPort","2181");
			config.set("hbase.zookeeper.quorum","203.0.113.10");
			config.set("hbase.master", "203.0.113.10:60000");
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

		public int writeData( String tabName, String row, int totalCount ) {
			// row is "UserID^ADomainName"; the row key joins the two with "_".
			String []sa = row.split( "\u0001" );
			
			HTable table = null;
			try {
				table = new HTable( config, tabName );

				Put p = new Put( Bytes.toBytes( sa[0] + "_" + sa[1] ) );
				p.add( Bytes.toBytes("cf1"), Bytes.toBytes("UserID"), Bytes.toBytes( sa[0] ) );
				p.add( Bytes.toBytes("cf1"), Bytes.toBytes("DomainName"), Bytes.toBytes( sa[1] ) );
				// The count is stored as a 4-byte int under column "Req".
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
					return -1;
				}
			}
			
			return 0;
		}
		
	}
	
}//end-of-class
