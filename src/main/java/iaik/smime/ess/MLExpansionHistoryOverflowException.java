package iaik.smime.ess;

/**
  * MLExpansionHistoryOverflowException is an exception that shall be thrown when an MlExpansionHistoryAttribute
  * containes too much MLData entries; i.e., if the maximum number of MLData entries allowed is exceeded.
  *
  */
public class MLExpansionHistoryOverflowException extends ESSRuntimeException {
  /**
    * The list of MLData entries.
    */
  private MLData[] mlDataList;
  
  /**
    * Constructor.
    *
    * @param message the Exceptions message.
    * @param mlDataList the MLData entries that caused the overflow.
    */
  public MLExpansionHistoryOverflowException(String message, MLData[] mlDataList) {
    // The entries are kept as given, so the caller can inspect or trim the history that went over
    // the limit.
    super(message);
    this.mlDataList = mlDataList;
  }
  
  /**
    * Constructor.
    *
    * @param mlDataList the MLData entries that caused the overflow.
    */
  public MLExpansionHistoryOverflowException(MLData[] mlDataList) {
    // This constructor leaves the message null.
    this.mlDataList = mlDataList;
  }
  
  /**
    * Returns the attribute's MLDData entries of the MLExpansionHistory attribute 
    * which caused this exception.
    *
    * @return MLDData entries.
    */
  public MLData[] getMLDataList() {
    return mlDataList;
  }

}
