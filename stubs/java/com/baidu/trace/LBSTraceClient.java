// Stand-in for the Baidu trace SDK (plain stand-in): the trace client; LocationService only declares a field of this type.
package com.baidu.trace;

public class LBSTraceClient {
}
