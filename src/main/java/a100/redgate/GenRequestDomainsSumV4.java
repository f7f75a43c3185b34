package a100.redgate;

import java.io.IOException;
import java.text.SimpleDateFormat;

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
import org.apache.hadoop.util.ToolRunner;

/**
 * Sums per-user, per-domain request counts from the input table and writes one row per user and
 * domain to the output table. BaseMR supplies job setup through driverCode.
 */
public class GenRequestDomainsSumV4 extends BaseMR {

    /**
     * Used as the combiner only. Its input and output types match, so partial sums taken on the
     * map side merge correctly in XTableReducer.
     */
    public static class XReducerCombiner extends
            Reducer<Text, IntWritable, Text, IntWritable> {

        private final IntWritable totalCount = new IntWritable();

        @Override
        public void reduce(Text key, Iterable<IntWritable> values, Context context)
                throws IOException, InterruptedException {
            int reqCount = 0;

            for (IntWritable val : values) {
                // Adds in int with no overflow check, so very large totals wrap around.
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

            // A missing cell makes getValue return null, and the String constructor then throws.
            // Unlike V3, empty ids and domains are not filtered out here.
            String UniqueId = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.UserID.bytes));
            String DomainName = new String(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.DomainName.bytes));
            // Bytes.toInt needs the cell to hold exactly four bytes, as written by
            // Bytes.toBytes(int). Any other length or a missing cell fails the task.
            int ReqCount = Bytes.toInt(value.getValue(XTables.RequestDomains.domains.bytes, XTables.RequestDomains.ReqCount.bytes));

            // The key is user id, ^A, domain name. For "u_1" and "a.com" that gives "u_1^Aa.com",
            // which the reducer splits at the ^A.
            text.set(UniqueId + "\u0001" + DomainName);
            count.set(ReqCount);
            context.write(text, count);

        }
    }

    public static class XTableReducer extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {

        @Override
        public void reduce(Text key, Iterable<IntWritable> values, Context context)
                throws IOException, InterruptedException {
            int reqCount = 0;

            for (IntWritable val : values) {
                reqCount += val.get();
            }

            // For "u_1^Amy_site.com", sa is ["u_1", "my_site.com"] and the row key is
            // "u_1_my_site.com".
            String[] sa = key.toString().split("\u0001", 2);
            String row = sa[0] + "_" + sa[1];

            // The combined key becomes the output row key. Rerunning the job therefore overwrites
            // the same rows instead of adding duplicates.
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

            // The key is ignored by the table output, since the Put carries its own row key.
            context.write(null, put);
        }
    }

    @Override
    public void driverCode(Job job, String[] args) throws Exception {
        // initTableReducerJob below sets TableOutputFormat, which replaces this setting.
        job.setOutputFormatClass(NullOutputFormat.class);
        job.setCombinerClass(XReducerCombiner.class);

        String startDate = job.getConfiguration().get("start_date", "");
        String endDate = job.getConfiguration().get("end_date", "");

        // Validate dates.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        boolean isDateValid = true;
        try {
            // Both dates have to parse, or the scan covers the whole table. parse reads only a
            // prefix, so trailing text after a valid date still counts as valid.
            DATE_FORMAT.parse(startDate);
            DATE_FORMAT.parse(endDate);
        } catch (Exception e) {
            System.out.println("No date options (no filter). e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 ");
            isDateValid = false;
        }

        Scan scan;
        if (isDateValid) {
            // The dates are used as raw row-key bounds. The start is inclusive and the end
            // exclusive, so rows for end_date itself are left out when keys begin with the date.
            scan = new Scan(Bytes.toBytes(startDate), Bytes.toBytes(endDate));
        } else {
            scan = new Scan();
        }

        scan.setCaching(500); // 1 is the default in Scan, which will be bad for MapReduce jobs
        scan.setCacheBlocks(false); // don't set to true for MR jobs

        // An empty table name fails at job setup.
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

    }

    public static void main(String[] args) throws Exception {
        // The last argument picks the HBase connection settings and is also passed to the tool.
        int code = ToolRunner.run(getHBaseConfiguration(args.length > 0 ? args[args.length - 1] : ""), new GenRequestDomainsSumV4(), args);
        System.exit(code);
    }
}
