/*
 * Exposes Dex2Asm's class info collection to code outside this package by passing a DexFileNode
 * straight through to it.
 */
package com.googlecode.d2j.dex;

import com.googlecode.d2j.node.DexFileNode;

import java.util.Map;

/**
 * Sits in the library's package to reach {@link Dex2Asm}'s protected class info collection.
 */
public class Dex2AsmTools {
    public static Map<String, Dex2Asm.Clz> collectClzInfo(DexFileNode fileNode) {
        return Dex2Asm.collectClzInfo(fileNode);
    }
}
