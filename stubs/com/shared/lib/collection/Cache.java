// Stand-in for the collections library's cache; MPServer only declares a field of this type.
package com.shared.lib.collection;

public class Cache<T> {
}
