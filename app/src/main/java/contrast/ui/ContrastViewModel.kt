/*
 * Holds the current CompleteResult for the contrast screens, observed by ContrastFragment.
 */
package contrast.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cylerex.translate.ocr.datasource.CompleteResult

class ContrastViewModel : ViewModel() {
    val completeResult = MutableLiveData<CompleteResult>()
}
