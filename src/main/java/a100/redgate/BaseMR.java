/*
 * Serves as a template Hadoop Tool for file-input MapReduce jobs. run checks the arguments, sets
 * the input and output paths, and passes the Job to the subclass's driverCode. It then waits for
 * the job to finish and reports timing and the HBASE_EXP counter. getHBaseConfiguration builds a
 * Configuration whose ZooKeeper quorum comes from a zkeeper= argument or from fixed sandbox
 * settings.
 */
package a100.redgate;

import a100.redgate.mr.util.Utils_HDFS;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public abstract class BaseMR extends Configured implements Tool {

	public static enum COUNTER_DEBUG_BASE {
		LINE_PARSE_ERROR, HBASE_EXP
	};
	
	public static long printCounter(Job job, Enum<?> counter) throws Exception {
		Counter c = job.getCounters().findCounter(counter);
		System.out.println(c.getDisplayName() + ": " + c.getValue());
		return c.getValue();
	}

	public int run(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.printf(
					"Usage: %s [generic options] <file1,file2,...> <output dir> <sandbox>\n",
					getClass().getSimpleName());
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		Job job = new Job(getConf(), "JobName_" + this.getClass().getName());
		job.setJarByClass(this.getClass());

		String inputPath = args[0];
		String outputPath = args[1];

		FileInputFormat.addInputPaths(job, inputPath);
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		Utils_HDFS.checkAndDelete(outputPath, job.getConfiguration());

		// driverCode runs after the paths are set and before submission, so it is the last place
		// the job can be configured.
		driverCode(job, args);
		
		// start the job !!
		long startTime = System.currentTimeMillis();
		boolean succeeded = job.waitForCompletion(true);
		if (!succeeded) {
			throw new IOException("error with job!");
		}

		long endTime = System.currentTimeMillis();
		System.out.println("Execution Time: ms -- " + (endTime - startTime));
		// Whole minutes by integer division: 150000 ms prints 2.
		System.out.println("Execution Time: minute -- "
				+ (endTime - startTime) / (1000 * 60));

		// A nonzero HBASE_EXP only prints a warning; the method still returns 0.
		if (printCounter(job, COUNTER_DEBUG_BASE.HBASE_EXP) != 0)
			System.out.println("Something Wrong with HBase");
				
		return 0;
	}	

	public static Configuration getHBaseConfiguration(String arg)
			throws Exception {

		Configuration config = HBaseConfiguration.create();

		// The prefix test trims, but the split uses the raw argument and keeps only the text
		// between the first and second '=': " zkeeper=h1" gives quorum h1 and master h1:60000.
		if (arg.trim().startsWith("zkeeper=")) {
			String zkeeper = arg.split("=")[1];
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", zkeeper);
			config.set("hbase.master", zkeeper + ":60000");
		} else {
			System.out.println("sandbox mode");
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
			config.set("hbase.master", "127.0.0.1:60000");
		}
		return config;
	}

	/**
	 * run sets only the paths, so this must set the mapper, reducer and output types.
	 */
	public abstract void driverCode(Job job,String[] args) throws Exception;
}
