package a100.redgate.mr.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class Utils_HDFS {

	/**
	 * Deletes path, with all it holds, when it exists on the file system that it names.
	 */
	public static void checkAndDelete(String path, Configuration conf) throws IOException {
		Path p = new Path(path);
		// The path's own scheme picks the file system, so local and HDFS paths both work with one
		// conf.
		FileSystem fs = p.getFileSystem(conf);
		if (fs.exists(p))
			fs.delete(p, true);
	}
}
