/*
 * Runs command-line checks against an HBase instance whose ZooKeeper quorum and master are fixed
 * in the code. main only runs queryRequestDomains, which fetches one row of a table laid out like
 * RequestDomains and prints three of its cells. HBaseTableBasics keeps its own connection settings
 * and can list tables, create a table with families cf1 and cf2, and write and read fixed sample
 * rows. readData finds its data only after writeData has run on a table that has those families,
 * as createTable makes it.
 */
package a100.redgate;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class TestHBase {

    public static void main(String[] args) throws IOException {
        queryRequestDomains(args);

    }

    /**
     * Expects args[0] to be the table name and args[1] the row key. With fewer arguments an
     * ArrayIndexOutOfBoundsException is thrown, and the IOException handler does not catch it.
     */
    public static void queryRequestDomains(String[] args) {
        Configuration config = null;
        config = HBaseConfiguration.create();
        config.set("hbase.zookeeper.property.clientPort", "2181");
        config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
        config.set("hbase.master", "127.0.0.1:60000");

        HTable table = null;
        try {

            table = new HTable(config, args[0]);

            String rowKey = args[1];
            // A Get for a row that does not exist returns an empty Result, so each getValue below
            // returns null instead of throwing.
            Get g = new Get(Bytes.toBytes(rowKey));
            Result r = table.get(g);
            byte[] UserID = r.getValue(XTables.RequestDomains.domains.bytes,
                    XTables.RequestDomains.UserID.bytes);
            byte[] DomainName = r.getValue(XTables.RequestDomains.domains.bytes,
                    XTables.RequestDomains.DomainName.bytes);
            byte[] DumpDate = r.getValue(XTables.RequestDomains.domains.bytes,
                    XTables.RequestDomains.DumpDate.bytes);

            // Bytes.toString returns null for a null array, so an absent cell prints as [null].
            // The brackets make an empty value visible, for example [] for an empty UserID.
            System.out.println("[" + Bytes.toString(UserID) + "]");
            System.out.println("[" + Bytes.toString(DomainName) + "]");
            System.out.println("[" + Bytes.toString(DumpDate) + "]");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Each method opens and closes its own HBaseAdmin or HTable from the config set in the
     * constructor, so no connection outlives a single call.
     */
    public static class HBaseTableBasics {
        Configuration config = null;

        public HBaseTableBasics() {
            config = HBaseConfiguration.create();
            config.set("hbase.zookeeper.property.clientPort", "2181");
            config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
            config.set("hbase.master", "127.0.0.1:60000");
        }

        /**
         * Prints the stack trace and returns false when the check throws, for example when
         * ZooKeeper or the master cannot be reached.
         */
        boolean isHBaseAvailable() {
            try {
                HBaseAdmin.checkHBaseAvailable(config);
                System.out.println("HBase is ready...");
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * 1. first check whether the table exists.
         * 2. if not, create a new table.
         */
        public void createTable(String tabName) {

            // getTables returns an empty list when listing fails, so a failed listing leads to a
            // create attempt, and any error from that attempt is only printed.
            ArrayList<String> tables = getTables();
            boolean isTabNameReady = false;
            for (String tab : tables) {
                if (tab.equals(tabName)) {
                    isTabNameReady = true;
                }
            }

            if (isTabNameReady) {
                System.out.println(tabName + ": already exists.");
            } else {
                HBaseAdmin hba = null;
                try {
                    HTableDescriptor ht = new HTableDescriptor(TableName.valueOf(tabName));
                    // cf1 and cf2 are the families that writeData and readData use.
                    ht.addFamily(new HColumnDescriptor("cf1"));
                    ht.addFamily(new HColumnDescriptor("cf2"));
                    hba = new HBaseAdmin(config);
                    System.out.println("Creating Table: " + tabName);
                    // Throws if the table appeared after the listing. The catch prints the error
                    // and the method returns normally.
                    hba.createTable(ht);
                    System.out.println("Done");
                    listTable();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (hba != null) {
                            hba.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void listTable() throws IOException {

            HBaseAdmin hba = null;
            try {
                hba = new HBaseAdmin(config);
                HTableDescriptor[] tabdesc = hba.listTables();
                for (int i = 0; i < tabdesc.length; i++) {
                    System.out.println("Existing Tables:");
                    System.out.println("-- " + tabdesc[i].getNameAsString());

                }
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                try {
                    if (hba != null) {
                        hba.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns an empty list both when there are no tables and when the admin cannot connect or
         * list, so callers cannot tell these cases apart.
         */
        public ArrayList<String> getTables() {

            HBaseAdmin hba = null;
            ArrayList<String> tables = new ArrayList<String>();

            try {
                hba = new HBaseAdmin(config);
                HTableDescriptor[] tabdesc = hba.listTables();
                for (int i = 0; i < tabdesc.length; i++) {
                    tables.add(tabdesc[i].getNameAsString());

                }
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                try {
                    if (hba != null) {
                        hba.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return tables;
        }

        /**
         * Writes rowkey_1 with one cell in cf1, and rowkey_2 with two cells in each of cf1 and
         * cf2. Values are stored as UTF-8 strings, so "123456" takes six bytes and is not an int.
         * Running it again adds new versions of the same cells.
         */
        public void writeData(String tabName) {

            HTable table = null;
            try {
                table = new HTable(config, tabName);

                Put p = new Put(Bytes.toBytes("rowkey_1"));
                p.add(Bytes.toBytes("cf1"), Bytes.toBytes("qualifier_A"), Bytes.toBytes("123456"));
                table.put(p);

                p = new Put(Bytes.toBytes("rowkey_2"));
                p.add(Bytes.toBytes("cf1"), Bytes.toBytes("colA1"), Bytes.toBytes("AAA1"));
                p.add(Bytes.toBytes("cf1"), Bytes.toBytes("colA2"), Bytes.toBytes("AAA2"));
                p.add(Bytes.toBytes("cf2"), Bytes.toBytes("colB1"), Bytes.toBytes("BBB1"));
                p.add(Bytes.toBytes("cf2"), Bytes.toBytes("colB2"), Bytes.toBytes("BBB2"));
                table.put(p);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (table != null) {
                        table.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * On a table without writeData's rows, the Get prints "GET: cf1: null" and the scan prints
         * nothing.
         */
        public void readData(String tabName) {
            HTable table = null;
            ResultScanner scanner = null;
            try {

                table = new HTable(config, tabName);

                Get g = new Get(Bytes.toBytes("rowkey_1"));
                Result r = table.get(g);
                byte[] value1 = r.getValue(Bytes.toBytes("cf1"), Bytes.toBytes("qualifier_A"));
                String valueStr = Bytes.toString(value1);
                System.out.println("GET: " + "cf1: " + valueStr);

                // With addColumn, the scan returns only rows that hold at least one listed column.
                // After writeData it finds rowkey_2 with its four cells and skips rowkey_1, whose
                // only cell is cf1:qualifier_A.
                Scan s = new Scan();
                s.addColumn(Bytes.toBytes("cf1"), Bytes.toBytes("colA1"));
                s.addColumn(Bytes.toBytes("cf1"), Bytes.toBytes("colA2"));
                s.addColumn(Bytes.toBytes("cf2"), Bytes.toBytes("colB1"));
                s.addColumn(Bytes.toBytes("cf2"), Bytes.toBytes("colB2"));
                scanner = table.getScanner(s);
                for (Result rr = scanner.next(); rr != null; rr = scanner.next()) {
                    System.out.println("Found row : " + rr);
                    // raw returns the row's cells sorted by family and then qualifier, so they
                    // print as cf1:colA1, cf1:colA2, cf2:colB1, cf2:colB2.
                    for (KeyValue kv : rr.raw()) {
                        System.out.print(new String(kv.getRow()) + " ");
                        System.out.print(new String(kv.getFamily()) + ":");
                        System.out.print(new String(kv.getQualifier()) + " ");
                        System.out.print(kv.getTimestamp() + " ");
                        System.out.println(new String(kv.getValue()));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (table != null) {
                        table.close();
                    }
                    if (scanner != null) {
                        scanner.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
