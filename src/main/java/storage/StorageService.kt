package storage

/**
 * The storage service the main page's category entries look up before they are built; the lookup
 * is all its callers make of it.
 */
interface StorageService
