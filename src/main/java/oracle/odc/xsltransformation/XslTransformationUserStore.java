/*
 * Hands out a fixed pool of user names from a singleton built on first use: takeUser blocks until
 * a name is free, and releaseUser puts one back. Each taken name must be released, or later
 * callers wait indefinitely once the pool is empty.
 */
package oracle.odc.xsltransformation;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class XslTransformationUserStore
{
  public static final int        DEFAULT_MIN_USERS = 5;
  public static final int        DEFAULT_MAX_USERS = 20;

  public static final String     DEFAULT_USER_PREFIX = "capturexsltuser";

  private int                    minUsers;
  private int                    maxUsers;
  private BlockingQueue<String>  userQueue;

  private XslTransformationUserStore()
  {
    initialize();
  }

  /**
   * The holder class initializes only on the first getInstance call, and the JVM runs that
   * initialization once even under concurrent first calls.
   */
  private static class SingletonHolder
  {
    private static final XslTransformationUserStore INSTANCE = new XslTransformationUserStore();
  }

  private void initialize()
  {
    minUsers = DEFAULT_MIN_USERS;
    maxUsers = DEFAULT_MAX_USERS;
    String userNamePrefix = DEFAULT_USER_PREFIX;

    // The capacity equals minUsers, so the pool holds exactly five names, capturexsltuser1 through
    // capturexsltuser5; maxUsers is not used here.
    userQueue = new ArrayBlockingQueue<String>(minUsers);
    for (int i = 0; i < minUsers; i++)
    {
      userQueue.offer(userNamePrefix + (i + 1));
    }
  }

  public String takeUser() throws InterruptedException
  {
    return userQueue.take();
  }

  public void releaseUser(String username)
  {
    // offer returns false without an error when the queue is full, so releasing a name while all
    // five are present drops it silently.
    userQueue.offer(username);
  }

  public static XslTransformationUserStore getInstance()
  {
    return SingletonHolder.INSTANCE;
  }
}
