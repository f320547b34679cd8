package com.tallezo.mathdoc.controller.graphics2d;
