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
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class GenRequestDomainsSumV3 extends Configured implements Tool {
    public static final String DELIMITER = "\u0001";

    /** Counters. */
    public enum COUNTER_DEBUG {
        /** Counter for rows with an empty user id or domain name. */
        LINE_PARSE_ERROR,

        HBASE_EXP,
    }

    public static class XReducerCombiner extends
            Reducer<Text, IntWritable, Text, IntWritable> {

        private final IntWritable totalCount = new IntWritable();

        @Override
        public void reduce(Text key, Iterable<IntWritable> values, Context context)
                throws IOException, InterruptedException {
            int reqCount = 0;

            for (IntWritable val : values) {
                reqCount += val.get();
            }

            totalCount.set(reqCount);
            context.write(key, totalCount);
        }
    }

    /**
     * Extracts fields from records.
     */
    public static class XTableMapper extends TableMapper<Text, IntWritable> {
        private final Text text = new Text();
        private final IntWritable count = new IntWritable();

        @Override
        public void map(ImmutableBytesWritable row, Result value, Context context)
                throws IOException, InterruptedException {

            String UniqueId = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes));
            String DomainName = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes));
            int ReqCount = Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes));

            if ((UniqueId.equals("") || DomainName.equals(""))) {
                context.getCounter(COUNTER_DEBUG.LINE_PARSE_ERROR).increment(1L);
                System.out.println("row: " + new String(row.get()));
            } else {
                text.set(UniqueId + DELIMITER + DomainName);
                count.set(ReqCount);
                context.write(text, count);
            }

        }
    }

    public static class XTableReducer extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {

        @Override
        public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
            int reqCount = 0;

            for (IntWritable val : values) {
                reqCount += val.get();
            }

            String row = key.toString();
            String[] sa = row.split(DELIMITER);

            Put put = new Put(Bytes.toBytes(row));

            put.add(XTables.RequestDomainsSum.domains.bytes,
                    XTables.RequestDomainsSum.UserID.bytes,
                    Bytes.toBytes(sa[0]));
            put.add(XTables.RequestDomainsSum.domains.bytes,
                    XTables.RequestDomainsSum.DomainName.bytes,
                    Bytes.toBytes(sa[1]));
            put.add(XTables.RequestDomainsSum.domains.bytes,
                    XTables.RequestDomainsSum.ReqCount.bytes,
                    Bytes.toBytes(reqCount));

            context.write(null, put);
        }
    }

    @Override
    public int run(String[] args) throws Exception {

        String jobName = "JobName_" + this.getClass().getName();
        Job job = new Job(getConf(), jobName);
        job.setJarByClass(GenRequestDomainsSumV3.class);

        job.setOutputFormatClass(NullOutputFormat.class);
        job.setCombinerClass(XReducerCombiner.class);

        String startDate = job.getConfiguration().get("start_date", "");
        String endDate = job.getConfiguration().get("end_date", "");

        // Validate dates.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        boolean isDateValid = true;
        try {
            DATE_FORMAT.parse(startDate);
            DATE_FORMAT.parse(endDate);
        } catch (Exception e) {
            System.out.println("No date options (no filter). e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 ");
            isDateValid = false;
        }

        Scan scan;
        if (isDateValid) {
            scan = new Scan(Bytes.toBytes(startDate), Bytes.toBytes(endDate));
        } else {
            scan = new Scan();
        }

        scan.setCaching(500); // 1 is the default in Scan, which will be bad for MapReduce jobs
        scan.setCacheBlocks(false); // don't set to true for MR jobs

        String sTableName = job.getConfiguration().get("redgate.table.input", "");

        TableMapReduceUtil.initTableMapperJob(
                sTableName, // source table
                scan, // Scan instance to control CF and attribute selection
                XTableMapper.class, // mapper class
                Text.class, // mapper output key
                IntWritable.class, // mapper output value
                job);

        String tDomainsSum = job.getConfiguration().get("redgate.table.output", "");
        TableMapReduceUtil.initTableReducerJob(tDomainsSum, XTableReducer.class, job);

        long startTime = System.currentTimeMillis();
        boolean b = job.waitForCompletion(true);
        if (!b) {
            throw new IOException("error with job!");
        }
        long endTime = System.currentTimeMillis();

        System.out.println("Execution Time: ms -- " + (endTime - startTime));
        System.out.println("Execution Time: minute -- " + (endTime - startTime) / 60000);

        return 0;
    }

    public static void main(String[] args) throws Exception {

        Configuration config = HBaseConfiguration.create();
        String arg = args[args.length - 1].trim();
        if (arg.startsWith("zkeeper=")) {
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

        int code = ToolRunner.run(config, new GenRequestDomainsSumV3(), args);
        System.exit(code);
    }
}
