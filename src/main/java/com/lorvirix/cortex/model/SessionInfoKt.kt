package com.lorvirix.cortex.model
