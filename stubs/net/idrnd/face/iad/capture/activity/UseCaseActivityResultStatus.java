// Stand-in for the ID R&D liveness capture screen's outcome.
package net.idrnd.face.iad.capture.activity;

public enum UseCaseActivityResultStatus { Ok, Canceled, Error }
