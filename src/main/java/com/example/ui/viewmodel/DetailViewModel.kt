/*
 * Drives an ebook detail screen by publishing one immutable DetailUiState through a StateFlow that
 * each step replaces with a copy. loadEbookDetail records the slug and fetches the ebook, and
 * retry repeats that fetch with the stored slug. downloadEbookFile works only after an ebook has
 * loaded. It downloads the body through the repository, writes it on the IO dispatcher and reports
 * the outcome with a Toast rather than through the state.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.os.Environment
import android.widget.Toast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.repository.ApiResult
import com.example.data.repository.PustakaRepository

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

class DetailViewModel(
    private val repository: PustakaRepository = PustakaRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(DetailUiState())
    val uiState: StateFlow<DetailUiState> = _uiState.asStateFlow()

    fun loadEbookDetail(slug: String) {
        // A blank slug leaves the state untouched, so the loading flag is not set.
        if (slug.isBlank()) return
        // The slug is stored before the request so retry can repeat it, and any earlier error is
        // cleared.
        _uiState.update { it.copy(slug = slug, isLoading = true, errorMessage = null) }

        viewModelScope.launch {
            when (val result = repository.getEbookDetail(slug)) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            ebook = result.data,
                            isLoading = false
                        )
                    }
                }
                is ApiResult.Error -> {
                    // The ebook field is left as it was, so an earlier loaded ebook stays visible
                    // beside the error.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    fun downloadEbookFile(context: Context) {
        // Without a loaded ebook this does nothing and isDownloading stays false.
        val ebook = _uiState.value.ebook ?: return
        val slug = ebook.slug

        _uiState.update { it.copy(isDownloading = true, downloadSuccessMessage = null) }

        viewModelScope.launch {
            when (val result = repository.downloadEbook(slug)) {
                is ApiResult.Success -> {
                    // With no original filename, slug "abc" gives "abc.pdf".
                    val filename = ebook.originalFilename ?: "${ebook.slug}.pdf"
                    val savedFile = saveFileToDownloads(context, result.data, filename)
                    
                    // The flag is cleared before either Toast, whether or not the file was
                    // written.
                    _uiState.update { it.copy(isDownloading = false) }
                    
                    if (savedFile != null) {
                        Toast.makeText(
                            context,
                            "E-book '${ebook.title}' berhasil diunduh ke folder Downloads.",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            "Gagal menyimpan file e-book ke penyimpanan.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                is ApiResult.Error -> {
                    // Download failures appear only as a Toast, and errorMessage is left
                    // unchanged.
                    _uiState.update { it.copy(isDownloading = false) }
                    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Returns null when the target would fall outside the base directory or when any exception is
     * thrown.
     */
    private suspend fun saveFileToDownloads(context: Context, body: ResponseBody, filename: String): File? = withContext(Dispatchers.IO) {
        try {
            // Сохраняем во внешний приватный каталог загрузок приложения или во внутренний каталог файлов
            val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
            if (!baseDir.exists()) {
                // The mkdirs result is ignored, and a failure shows up later as an exception from
                // FileOutputStream.
                baseDir.mkdirs()
            }
            
            val destinationFile = File(baseDir, filename)
            // The trailing separator stops a sibling such as "/a/DownloadX" from matching
            // "/a/Download". A filename like "../x.pdf" resolves to "/a/x.pdf" and is rejected.
            val basePath = baseDir.canonicalPath + File.separator
            if (!destinationFile.canonicalPath.startsWith(basePath)) {
                return@withContext null
            }
            // Both streams are closed by use, and an existing file with the same name is
            // overwritten.
            body.byteStream().use { input ->
                FileOutputStream(destinationFile).use { output ->
                    input.copyTo(output)
                }
            }
            return@withContext destinationFile
        } catch (e: Exception) {
            return@withContext null
        }
    }

    fun retry() {
        val slug = _uiState.value.slug
        if (slug.isNotBlank()) {
            loadEbookDetail(slug)
        }
    }
}
