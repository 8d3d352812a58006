// Stand-in for Firebase JobDispatcher's JobParameters: the job's description, handed to the service.
package com.firebase.jobdispatcher;

/**
 * Empty in this stub; the real interface exposes the tag and extras.
 */
public interface JobParameters {
}
