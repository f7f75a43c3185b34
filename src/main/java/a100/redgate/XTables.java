/*
 * Names the column families and qualifiers of several HBase tables as enum constants whose byte
 * forms the jobs pass to Put and Result. In RequestDomains and RequestDomainsSum, domains is used
 * as the family and the other constants as qualifiers.
 */
package a100.redgate;

public class XTables {
    public static final String DELIMITER = "_";

    public enum UserProfile {
        intent,
        UserID,
        Intent_comparison,
        Intent_reputation,
        Intent_cosmetics,
        Intent_children;

        /**
         * Computed once per constant when the enum loads. getBytes uses the platform default
         * charset, which encodes these ASCII names as one byte per character in common charsets.
         */
        public final byte[] bytes = name().getBytes();
    }

    public enum RequestComparison {
        summary,
        UserID,
        ReqSum;

        public final byte[] bytes = name().getBytes();
    }

    public enum RequestReputation {
        summary,
        UserID,
        ReqSum;

        public final byte[] bytes = name().getBytes();
    }

    public enum RequestCosmetics {
        summary,
        UserID,
        ReqSum;

        public final byte[] bytes = name().getBytes();
    }

    public enum RequestDomains {
        domains,
        DumpDate,
        UserID,
        DomainName,
        ReqCount;

        public final byte[] bytes = name().getBytes();
    }

    public enum RequestDomainsSum {
        domains,
        UserID,
        DomainName,
        ReqCount;

        public final byte[] bytes = name().getBytes();
    }

}
