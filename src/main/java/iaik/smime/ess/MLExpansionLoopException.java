package iaik.smime.ess;

/**
  * MLExpansionLoopException is an exception that shall be thrown, when a recipient
  * mail list has already been expanded by the current originator.
  *
  */
public class MLExpansionLoopException extends ESSRuntimeException {

  /**
    * The mail list identifier that caused this exception
    * to be thrown.
    */
  private EntityIdentifier mailListIdentifier;
  
  /**
    * Constructor.
    *
    * @param mailListIdentifier the mail list identifier that caused this exception.
    */
  public MLExpansionLoopException(EntityIdentifier mailListIdentifier) {
    // The identifier is kept so the caller can tell which mail list was found to be already
    // expanded.
    this.mailListIdentifier = mailListIdentifier;
  }
  
  /**
    * Constructor.
    *
    * @param message the Exceptions message.
    * @param mailListIdentifier the mail list identifier that caused this exception.
    */
  public MLExpansionLoopException(String message, EntityIdentifier mailListIdentifier) {
    // The message is passed on to ESSRuntimeException, so this exception is unchecked like the
    // overflow exception.
    super(message);
    this.mailListIdentifier = mailListIdentifier;
  }
  
  /**
    * Returns the mail list identifier that caused this exception
    * to be thrown.
    *
    * @return the mail list identifier.
    */
  public EntityIdentifier getMailListIdentifier() {
    return mailListIdentifier;
  }

}
