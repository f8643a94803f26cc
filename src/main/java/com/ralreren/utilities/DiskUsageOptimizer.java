/*
 * Trims a directory tree in the background so the newest files fit a byte budget. The job collects
 * every regular file under the given path and sorts them newest first by modification time. It
 * keeps files while their running total stays below the budget and deletes the rest. A directory
 * emptied by a deletion is removed too.
 */
package com.ralreren.utilities;

import com.ralreren.utilities.async.AsyncJob;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public final class DiskUsageOptimizer {

    public final void optimizeVisits() {
        // 64 * 1024 * 1024 = 67,108,864 bytes.
        AsyncJob.executeAsyncJob(new DiskUsageOptimizer.Optimizer(SC.storage_dir_path_visits, 64 * 1024 * 1024));
    }

    private final static class Optimizer extends AsyncJob implements Comparator<File> {
        /**
         * Filled afresh on each run; the set holds each file once.
         */
        private HashSet<File> files;
        private final String path;
        private final int target_size;

        private Optimizer(final String path, final int target_size) {
            this.path = path;
            this.target_size = target_size;
        }

        @Override
        protected final Object runOnBackground(final Object[] args) {
            final File root = new File(this.path);
            this.files = new HashSet<>();

            this.traverse(root);
            this.optimize();
            return null;
        }

        private void traverse(final File root) {
            // A missing root leaves the set empty, so optimize deletes nothing.
            if (!root.exists()) {
                return;
            }

            final File[] subfiles = root.listFiles();
            if (subfiles != null) {
                for (final File file : subfiles) {
                    if (file.isDirectory()) {
                        this.traverse(file);
                    } else {
                        this.files.add(file);
                    }
                }
            }
        }

        private void optimize() {
            final int length = this.files.size();
            final File[] files = new File[length];

            final Iterator<File> iterator = this.files.iterator();
            for (int i = 0; iterator.hasNext(); ++i) {
                files[i] = iterator.next();
            }

            // newest first; files past the point where the target size is reached get deleted
            Arrays.sort(files, this);
            // Example: with a 100-byte budget and files of 40, 50 and 30 bytes newest first, the
            // totals 40 and 90 stay below it. At 120 the budget is reached, so the third file and
            // every older one are deleted.
            for (int i = 0, size = 0; i < length; ++i) {
                size += files[i].length();
                if (size < this.target_size) {
                    continue;
                }
                for (; i < length; ++i) {
                    files[i].delete();
                    // Only the deleted file's own directory is removed when it becomes empty;
                    // directories further up remain.
                    if (files[i].getParentFile().list().length == 0) {
                        files[i].getParentFile().delete();
                    }
                }
                return;
            }
        }

        @Override
        public final int compare(final File file1, final File file2) {
            // Arguments are reversed so larger timestamps sort first.
            return Long.compare(file2.lastModified(), file1.lastModified());
        }

        @Override
        protected final void runOnUI(final Object result) {
        }
    }
}
