/*
 * Runs BatchV2's counting job but writes text files instead of HBase rows. The inherited mapper
 * keys each valid ^A-separated line as date_userid_domain, and the inherited summing class serves
 * as both combiner and reducer. main still picks a sandbox or cluster HBase Configuration from the
 * last argument.
 */
package a100.redgate;

import a100.redgate.mr.util.Utils_HDFS;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ToolRunner;

public class BatchV2_HDFS extends BatchV2 {
		
	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.printf(
					"Usage: %s [generic options] <file1,file2,...> <output dir> <sandbox>\n",
					getClass().getSimpleName());
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		Job job = new Job(getConf(), "JobName_" + this.getClass().getName());
		job.setJarByClass(BatchV2_HDFS.class);

		String inputPath = args[0];
		String outputPath = args[1];

		FileInputFormat.addInputPaths(job, inputPath);
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		Utils_HDFS.checkAndDelete(outputPath, job.getConfiguration());

		job.setMapperClass(XMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(IntWritable.class);
		job.setCombinerClass(XReducerCombiner.class);
		
		// Summing is associative, so reusing the combiner as the reducer adds the partial sums
		// again: counts 2 and 3 from two map tasks give 5.
		job.setReducerClass(XReducerCombiner.class);
		// No output format is set, so the default text output writes each key and its total as one
		// line in the output directory.
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(IntWritable.class);		

		long startTime = System.currentTimeMillis();
		boolean succeeded = job.waitForCompletion(true);
		if (!succeeded) {
			throw new IOException("error with job!");
		}

		long endTime = System.currentTimeMillis();
		System.out.println("Execution Time: ms -- " + (endTime - startTime));
		System.out.println("Execution Time: minute -- "
				+ (endTime - startTime) / (1000 * 60));

		// The inherited mapper counts rejected lines under LINE_PARSE_ERROR, which is not printed
		// here; only HBASE_EXP is checked.
		if (printCounter(job, COUNTER_DEBUG.HBASE_EXP) != 0)
			System.out.println("Something Wrong with HBase");
				
		return 0;
	}


	public static void main(String args[]) throws Exception {
		int ret;
		// Reads the last argument as the mode; with no arguments run() prints the usage.
		if (args.length > 0 && args[args.length-1].trim().equalsIgnoreCase("sandbox")) {
			System.out.println("sandbox mode");
			// The mode word stays in args, so run sees it as args[2] but reads only args[0] and
			// args[1].
			ret = ToolRunner.run(getHBaseConfiguration(true), new BatchV2_HDFS(), args);
		} else {
			System.out.println("cluster mode");
			ret = ToolRunner.run(getHBaseConfiguration(false), new BatchV2_HDFS(), args);
		}
		
		System.exit(ret);
	}


}
