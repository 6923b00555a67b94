package drive;

/**
 * The result a Drive file task hands to its DriveSync.FileResult listener. The callers only pass
 * it on, so it has no members.
 */
public class DriveFileInfo {
}
