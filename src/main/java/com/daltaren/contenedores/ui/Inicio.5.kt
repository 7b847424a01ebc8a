package com.daltaren.contenedores.ui
