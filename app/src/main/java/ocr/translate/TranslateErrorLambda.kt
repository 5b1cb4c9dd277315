/*
 * Logs a translation error and emits it as a failed Result to the flow collector, so downstream
 * receives a value instead of an exception.
 */
package ocr.translate

import android.util.Log
import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlinx.coroutines.flow.FlowCollector

class TranslateErrorLambda : suspend (FlowCollector<Result<CompleteResult>>, Throwable) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<Result<CompleteResult>>,
        error: Throwable
    ) {
        Log.d("ocr_translate", "text translate error", error)
        collector.emit(Result.failure(error))
    }
}
