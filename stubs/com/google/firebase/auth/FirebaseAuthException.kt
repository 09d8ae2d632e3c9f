// Stand-in for Firebase Authentication's error types (com.google.firebase.auth), which cannot be had
// here. It is not Firebase: see FirebaseAuth.kt. FirebaseException itself is the real firebase-common one.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthRecentLoginRequiredException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
