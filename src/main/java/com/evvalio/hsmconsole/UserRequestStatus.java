package com.evvalio.hsmconsole;

/**
*  Used to show the result of a user requested interaction
*/
public enum UserRequestStatus
{
//Request completed successfully.
   OK,
/*Request FAILED to be competed. This may have resulting in a change in the state of the HSM.
  if the error code returned from a HSM command is to be determined for the request as
  inspection of the error code after issuing a command to return the error code from the
  HSM.
*/
   FAILED,
/*Request did not completed the user did not confirm a message, choose an option,
  or sumitt data does not necessaryly mean an error in the HSM state. Therefore the
  operator may need to decide in what state the HSM should be left.
*/
   USER_CANCELLED;   
}
