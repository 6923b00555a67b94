/*
 * Imports every file found under a content URI as a background job. A caller enqueues an Intent
 * whose "URI" extra holds the URI string. onHandleWork reads it, and importArchiveUri passes each
 * listed file URI to ArchiveImporter, one at a time.
 */
package com.dalvevan.telecardian.client.controllers.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter;
import com.dalvevan.telecardian.client.utils.AppUtils;

import java.util.Iterator;
import java.util.List;

public final class ArchiveImporterService extends JobIntentService {
   public static final ArchiveImporterService.Companion Companion = new ArchiveImporterService.Companion();

   public static final void enqueueWork(Context context, Intent work) {
      Companion.enqueueWork(context, work);
   }

   /**
    * Lists the files below the parsed URI and imports them in list order, passing false as the
    * last argument each time.
    */
   private final void importArchiveUri(Context context, String uri) {
      List uris = AppUtils.listFileUris(context, Uri.parse(uri));
      Iterator iterator = uris.iterator();

      while(iterator.hasNext()) {
         Uri fileUri = (Uri)iterator.next();
         String uriString = fileUri.toString();
         ArchiveImporter.Companion.importFile(context, uriString, false);
      }

   }

   @Override
   protected void onHandleWork(Intent intent) {
      Log.i("SimpleJobIntentService", "Executing work: " + intent);
      // A missing extra becomes an empty string rather than null before it is parsed.
      String label = intent.getStringExtra("URI");
      if (label == null) {
         label = "";
      }

      this.importArchiveUri((Context)this, label);
   }

   public static final class Companion {
      public final void enqueueWork(Context context, Intent work) {
         // Every enqueue uses the same fixed job id, 1000, for this service class.
         JobIntentService.enqueueWork(context, ArchiveImporterService.class, 1000, work);
      }

      private Companion() {
      }
   }
}
