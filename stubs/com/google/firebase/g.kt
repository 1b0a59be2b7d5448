// Stand-in for Firebase's FirebaseApp (host library, not served here).
package com.google.firebase

class g(val name: String)
