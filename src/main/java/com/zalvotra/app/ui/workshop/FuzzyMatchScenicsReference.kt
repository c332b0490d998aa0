/*
 * Wraps a bound Fuzzy instance's matchScenics as a three-argument function value, carrying the
 * method name and JVM signature that a function reference uses for reflection and equality.
 */
package com.zalvotra.app.ui.workshop

import com.zalvotra.app.data.Fuzzy
import com.zalvotra.app.data.FuzzyItem
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

// 把绑定的 Fuzzy 实例的 matchScenics 收成 (List<FuzzyItem>, String, Int) -> List<FuzzyItem> 函数类型
internal class FuzzyMatchScenicsReference(fuzzy: Any?) : FunctionReferenceImpl(
    3, fuzzy, Fuzzy::class.java, "matchScenics",
    "matchScenics(Ljava/util/List;Ljava/lang/String;I)Ljava/util/List;", 0,
), Function3<List<FuzzyItem>, String, Int, List<FuzzyItem>> {
    /**
     * The bound receiver is cast back to Fuzzy here, so a receiver of any other type only fails
     * when invoked.
     */
    override fun invoke(items: List<FuzzyItem>, query: String, limit: Int): List<FuzzyItem> =
        (receiver as Fuzzy).matchScenics(items, query, limit)
}
