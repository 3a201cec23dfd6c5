package com.oplus.filemanager.main.ui.uistate

/**
 * What the main category page shows of the storages, in the order the use cases add them.
 */
data class CategoryUiState(val items: List<StorageUiState> = emptyList())
