// Stand-in for the JavaScript bridge library's handler type: a native handler that the page calls.
package com.b.a.a;

public interface a_2 {
    void a(String data, e callback);
}
