// Stand-in for the Baidu trace SDK (plain stand-in): a trace service description; LocationService only declares a field of this type.
package com.baidu.trace;

public class Trace {
}
