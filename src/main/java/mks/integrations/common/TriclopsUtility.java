/*
 * Integer result codes for the native calls; the wrappers compare a result only with MKS_SUCCESS
 * (0) and treat every other value as failure, so the remaining constants serve to tell failure
 * kinds apart.
 */
package mks.integrations.common;

public class TriclopsUtility
{
    public final static int MKS_SUCCESS = 0;
    public final static int MKS_KNOWN_FAILURE = 1;
    public final static int MKS_UNKNOWN_FAILURE = 2;
    public final static int MKS_SYSTEM_FAILURE = 3;
    public final static int MKS_BAD_ARG = 4;
    public final static int MKS_BAD_INSTANCE = 5;
    public final static int MKS_VERSION_SKEW = 7;
    public final static int MKS_RESULT_BUFFER_TOO_SMALL = 8;
    public final static int MKS_BLIMP_FAILURE = 9;
    public final static int MKS_AUTHENTICATION_FAILURE = 10;
    public final static int MKS_CONNECTION_FAILURE = 11;
    public final static int MKS_SAD_LAUNCH_FAILURE = 12;
    public final static int MKS_JNI_FAILURE = 13;
    
    /**
     * Codes from 14 to 18 form a group describing how a command ended: usage error, cancellation,
     * failure, connection exception or panic.
     */
    public final static int MKS_IC_COMMAND_USAGE = 14;
    public final static int MKS_IC_COMMAND_CANCELLED = 15;
    public final static int MKS_IC_COMMAND_FAILED = 16;
    public final static int MKS_IC_CONNECTION_FAILED_EXCEPTION = 17;
    public final static int MKS_IC_COMMAND_PANIC = 18;

    public final static int MKS_TRICLOPS_INITIALIZATION_FAILED = 19;
}
