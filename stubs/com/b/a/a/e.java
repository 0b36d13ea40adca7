// Stand-in for the JavaScript bridge library's callback type: takes one answer.
package com.b.a.a;

public interface e {
    void a(String data);
}
