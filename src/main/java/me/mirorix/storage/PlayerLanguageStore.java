package me.mirorix.storage;

// SKELETON: replaced by the storage work (issue 4).
public interface PlayerLanguageStore {
}
